package eu.wellevex.sdk.video.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import eu.wellevex.sdk.video.environment.Environment;

import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import server.videoid.VideoIdServer;

/**
 * The README's example for the video-ID SDK: an app starts VideoIDActivity for an ID card, under
 * Robolectric, against the stand-in video-ID server, and prints the result it returns.
 * Run it with: mvn -B -q test -Dtest=VideoIDActivityExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-mdpi")
public class VideoIDActivityExample {
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET};

    /** A back and a front camera, with the HD sizes that passports (scanned 1280 wide) need. */
    static void addCameras() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
            Camera camera = Camera.open(id);
            camera.getParameters().set("preview-size-values", "320x240,640x480,1280x960");
            camera.getParameters().set("picture-size-values", "640x480,1280x960");
            camera.release();
        }
    }

    /** What an app puts in the intent that starts VideoIDActivity. */
    static Intent videoIdIntent(String serverUrl, String token, int documentType) throws Exception {
        return new Intent(RuntimeEnvironment.getApplication(), VideoIDActivity.class)
                .putExtra("eu.wellevex.sdk.videoid.ENVIRONMENT", new Environment(new URL(serverUrl), token))
                .putExtra("eu.wellevex.sdk.videoid.INTENT_LANGUAGE", "en")
                .putExtra(VideoIDActivity.INTENT_DOCUMENT_TYPE, documentType);
    }

    /** Runs the main looper (and its clock) until the condition holds, for 30 s at the most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void identifyAnIdCard() throws Exception {
        VideoIdServer server = new VideoIdServer("Bearer video-token", true, 10000, 0).start(0);
        addCameras();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);

        ActivityController<VideoIDActivity> controller =
                Robolectric.buildActivity(VideoIDActivity.class, videoIdIntent(server.url(), "Bearer video-token", 1)).setup();
        await(controller.get()::isFinishing);
        ShadowActivity result = shadowOf(controller.get());
        System.out.println("VideoIDActivity returned " + (result.getResultCode() == VideoIDActivity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
                + " " + result.getResultIntent().getExtras());

        controller.destroy();
        server.shutdown();
    }
}
