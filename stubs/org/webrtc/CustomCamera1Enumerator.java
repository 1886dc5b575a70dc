// Stand-in for the SDK maker's org.webrtc.CustomCamera1Enumerator, an addition to WebRTC (not served):
// lists the android.hardware.Camera devices and makes the stand-in capturer for one of them.
package org.webrtc;

import android.hardware.Camera;

public class CustomCamera1Enumerator implements CameraEnumerator {
    private final IProcessImage imageProcessor;

    public CustomCamera1Enumerator(boolean captureToTexture, IProcessImage imageProcessor) {
        this.imageProcessor = imageProcessor;
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            names[i] = String.valueOf(i);
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Integer.parseInt(deviceName), info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return !isFrontFacing(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CustomCamera1Capturer(this, deviceName, imageProcessor);
    }
}
