/*
 * Drives a camera verification session through a VideoSession controller and shows on screen what
 * the controller reports: notifications, detected quads, phase changes, upload progress and
 * fullscreen fades. onCreate builds the controller from documentType, videoService, environment
 * and language, so subclasses and readIntentExtras have to set these before that point. The
 * session starts only after setAudioEnabled is called and every required permission is held,
 * either at once or later through onRequestPermissionsResult. Public callbacks post their view
 * work through runOnUiThread. Notifications appear either as a fragment swapped into a single
 * container or as a label on the UI group after an optional audio clip. Every finish path goes
 * through finishWithResultCode, and subclasses can override the getCustom hooks to supply their
 * own notification fragments.
 */
package eu.wellevex.sdk.video.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.wellevex.sdk.video.R;
import eu.wellevex.sdk.video.audio.AudioPlayer;
import eu.wellevex.sdk.video.contract.api.rest.VideoService;
import eu.wellevex.sdk.video.contract.control.Messages;
import eu.wellevex.sdk.video.contract.control.Phase;
import eu.wellevex.sdk.video.contract.dto.domain.Quad;
import eu.wellevex.sdk.video.contract.dto.stomp.event.Notification;
import eu.wellevex.sdk.video.environment.Environment;
import eu.wellevex.sdk.video.error.ServiceError;
import eu.wellevex.sdk.video.notify.VideoSession;
import eu.wellevex.sdk.video.ui.configuration.MediaNotificationConfiguration;
import eu.wellevex.sdk.video.ui.fragment.CustomFragment;
import eu.wellevex.sdk.video.ui.fragment.NotificationFragment;
import eu.wellevex.sdk.video.ui.view.DefaultUIViewGroup;
import eu.wellevex.sdk.video.ui.view.MKLoader;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class VideoActivity extends AppCompatActivity
{
    private static final String TAG = VideoActivity.class.getName();

    /**
     * checkPermissions checks each of these and requests only the missing ones, all together,
     * under request code 10.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.INTERNET
    };

    /**
     * Passed to VideoSession in onCreate, which rejects -1 unless videoService is SMILE_ID; the
     * field default of 0 passes that check.
     */
    protected int documentType;
    /**
     * A null value falls back to VIDEO_ID when the controller is built.
     */
    protected VideoService videoService;
    /**
     * setAudioEnabled ANDs each new value into this flag, so once it is false later calls cannot
     * turn it back on; readIntentExtras can reset it from the intent.
     */
    protected boolean audioEnabled = true;

    private Environment environment;
    private String language;

    /**
     * Created in onCreate and set to null by releaseController; onStop and onDestroy check for
     * null, but the notification and session paths use it directly.
     */
    private VideoSession controller;

    private DefaultUIViewGroup uiGroup;
    private MKLoader loader;

    private ViewGroup progressLayout;
    private ProgressBar uploadProgressBar;
    private TextView progressTextView;
    private TextView progressPercentageTextView;
    private View fullscreenView;

    /**
     * Plays notification audio; it is released in both onStop and onDestroy.
     */
    private AudioPlayer speaker;

    /**
     * Set by the first quad; onStart restarts detection only after this is true.
     */
    private boolean quadReceived = false;

    /**
     * Its pending callbacks are cleared on every new notification and again in onDestroy.
     */
    private final Handler handler = new Handler();
    private MediaNotificationConfiguration mediaConfiguration;

    private NotificationFragment notificationFragment;
    private FragmentManager fragmentManager;
    /**
     * Holds the audio playback subscriptions made in handleNotification; disposing it in onDestroy
     * cancels those still running, so their callbacks do not reach the views.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Re-read from its hook on every showNotification call, so it holds the value from the latest
     * call.
     */
    private CustomFragment captchaFragment = null;

    /**
     * Pairs a fragment transaction with a display time; equals and hashCode both use the two
     * fields.
     */
    final class NotificationTransaction
    {

        private final FragmentTransaction transaction;
        private final int timeToShow;

        public NotificationTransaction( FragmentTransaction fragmentTransaction, int timeToShow )
        {
            transaction = fragmentTransaction;
            this.timeToShow = timeToShow;
        }

        void commit()
        {
            transaction.commit();
        }

        public FragmentTransaction getTransaction()
        {
            return this.transaction;
        }

        public int getTimeToShow()
        {
            return this.timeToShow;
        }

        public boolean equals( final Object o )
        {
            if ( o == this )
            {
                return true;
            }
            if ( !( o instanceof VideoActivity.NotificationTransaction ) )
            {
                return false;
            }
            final VideoActivity.NotificationTransaction other = ( VideoActivity.NotificationTransaction ) o;
            final Object this$transaction = this.getTransaction();
            final Object other$transaction = other.getTransaction();
            if ( this$transaction == null ? other$transaction != null : !this$transaction.equals( other$transaction ) )
            {
                return false;
            }
            if ( this.getTimeToShow() != other.getTimeToShow() )
            {
                return false;
            }
            return true;
        }

        /**
         * For transaction hash h and time t the result is (59 + h) * 59 + t, with 43 standing in
         * for h when the transaction is null; for example h = 0, t = 5 gives 59 * 59 + 5 = 3486.
         */
        public int hashCode()
        {
            final int PRIME = 59;
            int result = 1;
            final Object $transaction = this.getTransaction();
            result = result * PRIME + ( $transaction == null ? 43 : $transaction.hashCode() );
            result = result * PRIME + this.getTimeToShow();
            return result;
        }

        public String toString()
        {
            return "VideoActivity.NotificationTransaction(fragmentTransaction=" + this.getTransaction() + ", timeToShow=" + this.getTimeToShow() + ")";
        }
    }

    /**
     * Builds a replace of the fragmentView container with fade animations for enter, exit and
     * back-stack pop, and adds it to the back stack so handleNotification can pop it later; the
     * caller commits it.
     */
    private VideoActivity.NotificationTransaction createTransaction( final Fragment nf, int timeToShow )
    {
        FragmentTransaction trans = fragmentManager.beginTransaction();

        trans.setCustomAnimations( android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out );
        trans.replace( R.id.fragmentView, nf );
        trans.addToBackStack( null );
        return new VideoActivity.NotificationTransaction( trans, timeToShow );
    }

    /**
     * A checked switch means muted: checked turns sound off for both the speaker and the built-in
     * notification fragment, which matches resetAudio checking the switch while it disables audio.
     */
    private void onAudioSwitchChanged( CompoundButton buttonView, boolean isChecked )
    {
        speaker.setEnabled( !isChecked );
        notificationFragment.setSoundEnabled( !isChecked );
    }

    /**
     * Picks the fragment for a notification. A general custom fragment wins outright. After that
     * come audio captcha and hologram (matched by name), then feedback and input (by action), then
     * front, back and face (by the current phase). If none of these is set, the built-in
     * notificationFragment is used.
     */
    private void showNotification( Notification notification, int time )
    {
        CustomFragment nf = getCustomMultimediaNotification();
        CustomFragment frontNotification = getCustomFrontMultimediaNotification();
        CustomFragment backNotification = getCustomBackMultimediaNotification();
        CustomFragment faceNotification = getCustomFaceMultimediaNotification();
        CustomFragment feedbackNotification = getCustomFeedbackMultimediaNotification();
        captchaFragment = getCustomCaptchaMultimediaNotification();
        CustomFragment captchaAudioFragment = getCustomAudioCaptchaMultimediaNotification();
        CustomFragment hologramFragment = getCustomHologramMultimediaNotification();
        if ( nf == null )
        {
            if ( notification.getName().equals( "AudioCaptcha.Validate" ) && captchaAudioFragment != null )
            {
                nf = captchaAudioFragment;
            }
            else if ( notification.getName().equals( "Hologram.Help" ) && hologramFragment != null )
            {
                nf = hologramFragment;
            }
            else if ( notification.getAction() == Notification.NotificationAction.FEEDBACK && feedbackNotification != null )
            {
                nf = feedbackNotification;
            }
            else if ( notification.getAction() == Notification.NotificationAction.INPUT && captchaFragment != null )
            {
                nf = captchaFragment;
            }
            else if ( controller.getCurrentPhase() == Phase.FRONT && frontNotification != null )
            {
                nf = frontNotification;
            }
            else if ( controller.getCurrentPhase() == Phase.BACK && backNotification != null )
            {
                nf = backNotification;
            }
            else if ( controller.getCurrentPhase() == Phase.FACE && faceNotification != null )
            {
                nf = faceNotification;
            }
            else
            {
                nf = null;
            }
        }
        if ( nf != null )
        {
            // The custom fragment gets the notification and the session before the commit, and no
            // display time is passed to it, unlike the built-in path below.
            nf.setNotification( notification );
            nf.setSession( controller );
            FragmentTransaction trans = fragmentManager.beginTransaction();

            trans.setCustomAnimations( android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out );
            trans.replace( R.id.fragmentView, nf );
            trans.addToBackStack( null );
            trans.commit();
        }
        else
        {
            // The built-in fragment gets time as its auto-close delay, which handleNotification
            // passes as -1 when the notification has no ttl; both setters run before the commit.
            VideoActivity.NotificationTransaction transaction = createTransaction( notificationFragment, time );

            notificationFragment.setNotification( notification );
            notificationFragment.setAutoCloseDelay( time );
            transaction.commit();
        }
    }

    /**
     * Values of 100 or above hide the panel. Below that, the first update after the panel was
     * hidden sets the finishing label and shows it; for example 40 sets the bar to 40 and the text
     * to "40%".
     */
    private void updateProgress( int percentage )
    {
        if ( percentage >= 100 )
        {
            progressLayout.setVisibility( View.INVISIBLE );
        }
        else
        {
            if ( progressLayout.getVisibility() == View.INVISIBLE )
            {
                progressTextView.setText( Messages.getNotificationMessage( "VideoID.Finishing" ) );
                progressLayout.setVisibility( View.VISIBLE );
            }

            // The animated setProgress overload exists only from API 24, so older devices set the
            // value without animation.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
            {
                uploadProgressBar.setProgress( percentage, true );
            }
            else
            {
                uploadProgressBar.setProgress( percentage );
            }
            progressPercentageTextView.setText( MessageFormat.format( "{0}%", percentage ) );
        }
    }

    /**
     * The FACE phase clears face detection, and every other phase clears the region of interest.
     */
    private void updateForPhase( Phase phase )
    {
        if ( phase == Phase.FACE )
        {
            uiGroup.hideFaceDetection();
        }
        else
        {
            uiGroup.hideRoi();
        }
    }

    /**
     * In the FACE phase the quad is drawn as face detection; in other phases only whether a quad
     * exists matters, and it toggles the scanning state.
     */
    private void updateForPhaseQuad( Phase phase, Quad quad )
    {
        if ( phase == Phase.FACE )
        {
            uiGroup.showFaceDetection( quad );
        }
        else
        {
            uiGroup.setScanning( quad != null );
        }
    }

    private void showQuadAndHideLoader( Quad quad )
    {
        uiGroup.setDetectedQuad( quad );
        loader.setVisibility( View.INVISIBLE );
    }

    /**
     * Visibility 0 means the system bars came back, so the immersive flags are set again.
     */
    private void onSystemUiVisibilityChanged( int visibility )
    {
        if ( visibility == View.SYSTEM_UI_FLAG_VISIBLE )
        {
            hideSystemUi();
        }
    }

    /**
     * Puts the switch in the muted position and silences both the speaker and the fragment. If
     * onStart has already attached its listener, setChecked also runs onAudioSwitchChanged, which
     * sets the same values.
     */
    private void resetAudio()
    {
        uiGroup.getAudioSwitch().setChecked( true );
        speaker.setEnabled( false );
        notificationFragment.setSoundEnabled( false );
    }

    /**
     * Sticky immersive mode lets a swipe bring the bars back for a moment before they hide again.
     */
    private void hideSystemUi()
    {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
    }

    /**
     * The controller starts first, then the upload bar is tinted.
     */
    private void startSession()
    {
        controller.startSession();
        tintProgressBar();
    }

    /**
     * Returns true only when every permission is already granted. Otherwise it requests just the
     * missing ones and returns false, and the answer arrives in onRequestPermissionsResult under
     * code 10.
     */
    private boolean checkPermissions()
    {
        List<String> permissionList = new ArrayList<>();
        for ( String permission : REQUIRED_PERMISSIONS )
        {
            if ( ContextCompat.checkSelfPermission( this, permission ) != PackageManager.PERMISSION_GRANTED )
            {
                permissionList.add( permission );
            }
        }

        if ( permissionList.isEmpty() )
        {
            return true;
        }

        ActivityCompat.requestPermissions( this, permissionList.toArray( new String[permissionList.size()] ), 10 );

        return false;
    }

    private void popFragmentBackStack()
    {
        fragmentManager.popBackStack();
    }

    private boolean hasFragmentBackStack()
    {
        return fragmentManager.getBackStackEntryCount() > 0;
    }

    /**
     * The view is made visible but fully transparent, so an alpha animation toward 1 can fade it
     * in.
     */
    private void prepareFullscreenFade()
    {
        fullscreenView.setAlpha( 0f );
        fullscreenView.setVisibility( View.VISIBLE );
        fullscreenView.requestLayout();
    }

    private void showFullscreenOpaque()
    {
        fullscreenView.setAlpha( 1f );
        fullscreenView.setVisibility( View.VISIBLE );
    }

    /**
     * Clears scanning, the label and face detection before a media notification fragment takes
     * over the screen.
     */
    private void hideOverlays()
    {
        this.uiGroup.setScanning( false );
        uiGroup.hideNotificationLabel();
        this.uiGroup.hideFaceDetection();
    }

    private void showRoi()
    {
        this.uiGroup.showRoi();
    }

    private void resetUi()
    {
        this.uiGroup.hideNotificationLabel();
    }

    private void showWaitingAgent()
    {
        // A time of -1 and a null acknowledgment are passed for this message.
        this.uiGroup.showNotification( Messages.getNotificationMessage( "User.WaitingAgent" ), Notification.NotificationAction.INFO, null, -1 );
    }

    /**
     * Calling this again does nothing, because the field is already null.
     */
    private void releaseController()
    {
        if ( controller != null )
        {
            controller.destroy();
            controller = null;
        }
    }

    /**
     * mutate gives this bar its own drawable state, so the color filter does not reach other views
     * that share the drawable.
     */
    public void tintProgressBar()
    {
        Drawable progressDrawable = uploadProgressBar.getProgressDrawable().mutate();
        progressDrawable.setColorFilter( getResources().getColor( R.color.colorCivitana ), PorterDuff.Mode.SRC_IN );

        uploadProgressBar.setProgressDrawable( progressDrawable );
    }

    public void onProgress( int progress )
    {
        // The progress can come from any thread; the view update is posted to the UI thread.
        runOnUiThread( () -> updateProgress( progress ) );
    }

    /**
     * The controller release is posted to the UI thread, and a null data Intent sets only the
     * result code. finish runs right after on the calling thread.
     */
    protected void finishWithResultCode( int result, Intent data )
    {
        runOnUiThread( this::releaseController );
        if ( data != null )
        {
            setResult( result, data );
        }
        else
        {
            setResult( result );
        }
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // Back is reported as a cancelled result with the User.Aborted code before the default
        // back handling runs.
        finishWithError( "User.Aborted", Messages.getErrorMessage( "User.Aborted" ) );
        super.onBackPressed();
    }

    /**
     * Any phase other than FACE shows the region of interest through showRoi.
     */
    public void onPhaseChanged( Phase phase )
    {
        if ( phase != Phase.FACE )
        {
            runOnUiThread( this::showRoi );
        }
    }

    public void onPhaseQuad( Phase phase, Quad quad )
    {
        // Both values are captured by the lambda and applied later on the UI thread.
        runOnUiThread( () -> updateForPhaseQuad( phase, quad ) );
    }

    /**
     * phase is ignored. action runs right away on the calling thread.
     */
    public void runForPhase( Phase phase, Runnable action )
    {
        action.run();
    }

    public void onQuadReceived( Quad quad )
    {
        // The flag is set on the calling thread before the view update is posted, so onStart can
        // see it as soon as this method returns.
        this.quadReceived = true;
        runOnUiThread( () -> showQuadAndHideLoader( quad ) );
    }

    public void handleNotification( Notification notification )
    {
        // A missing ttl becomes -1, and a missing message means no audio URL.
        final int timeToShow = notification.getTtl() != null ? notification.getTtl() : -1;
        final String audioUrl = notification.getMessage() != null ? notification.getMessage().getAudio() : null;
        final Runnable ack = notification::ack;
        // Pending handler callbacks are dropped, and one back-stack entry is popped if present, so
        // an earlier fragment notification is removed before the new one is handled.
        handler.removeCallbacksAndMessages( null );
        if ( hasFragmentBackStack() )
        {
            popFragmentBackStack();
        }

        // The WellDone notification skips the type checks below: its audio plays first, and the
        // tick is shown with the acknowledgment whether playback completes or fails.
        if ( "Action.WellDone".equals( notification.getName() ) )
        {
            // Playback is subscribed on the io scheduler and observed on the main thread; the
            // subscription is kept in disposables so onDestroy can cancel it.
            disposables.add( speaker.playSound( audioUrl, null ).observeOn( AndroidSchedulers.mainThread() ).subscribeOn( Schedulers.io() ).subscribeWith( new DisposableCompletableObserver()
            {

                private void showWellDone( Runnable acknowledgment )
                {
                    uiGroup.hideFaceDetection();
                    uiGroup.hideRoi();
                    uiGroup.showTick( acknowledgment );
                }

                private void showWellDoneComplete( Runnable acknowledgment )
                {
                    uiGroup.hideFaceDetection();
                    uiGroup.hideRoi();
                    uiGroup.showTick( acknowledgment );
                }

                @Override
                public void onError( Throwable e )
                {
                    runOnUiThread( () -> showWellDone( ack ) );
                }

                @Override
                public void onComplete()
                {
                    runOnUiThread( () -> showWellDoneComplete( ack ) );
                }
            } ) );

            return;
        }

        Notification.NotificationType notificationType = notification.getType();

        final String text;
        final String videoUrl = notification.getMessage() != null ? notification.getMessage().getVideo() : null;
        final String imageUrl = notification.getMessage() != null ? notification.getMessage().getImage() : null;

        // VIDEO and IMAGE notifications need a URL, and IMAGE also needs mediaConfiguration.isShow(). If
        // that check fails, the notification is not TEXT either, so it lands in the final branch:
        // acknowledged and never shown.
        boolean onlyVideo = ( notificationType == Notification.NotificationType.VIDEO && videoUrl != null );
        boolean onlyImage = ( notificationType == Notification.NotificationType.IMAGE && imageUrl != null && mediaConfiguration.isShow() );
        if ( onlyVideo || onlyImage )
        {
            runOnUiThread( this::hideOverlays );
            showNotification( notification, timeToShow );

            return;
        }
        else if ( notificationType == Notification.NotificationType.TEXT )
        {
            // A notification with no message shows an empty string.
            text = notification.getMessage() != null ? notification.getMessage().getText() : "";
        }
        else
        {
            notification.ack();
            return;
        }


        // The label is shown only after the audio finishes, and an error shows it too, so a failed
        // clip still displays the text. The acknowledgment goes to the UI group with the display
        // time.
        disposables.add( speaker.playSound( audioUrl, null ).observeOn( AndroidSchedulers.mainThread() ).subscribeOn( Schedulers.io() ).subscribeWith( new DisposableCompletableObserver()
        {

            @Override
            public void onError( Throwable e )
            {
                uiGroup.showNotification( text, notification.getAction(), ack, timeToShow );
            }

            @Override
            public void onComplete()
            {
                uiGroup.showNotification( text, notification.getAction(), ack, timeToShow );
            }
        } ) );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // A recreated screen starts a new session, so the fragments of the old one, which keep
        // their notification only in fields, are not restored.
        super.onCreate( null );

        // SMILE_ID sessions may run with documentType -1; any other service with -1 aborts
        // creation here.
        if ( videoService != VideoService.SMILE_ID && documentType == -1 )
        {
            throw new IllegalArgumentException( "VideoIDActivity.INTENT_DOCUMENT_TYPE must set in startActivity Intent" );
        }
        // The window feature has to be requested before setContentView, which is why this call
        // comes first.
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        setContentView( R.layout.activity_video_id );

        //Resources
        Messages.setResources( getResources() );

        // The screen stays on, turns on, and appears over the lock screen while the session runs.
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD );

        hideSystemUi();

        fragmentManager = getSupportFragmentManager();

        fullscreenView = findViewById( R.id.fullscreen_view );
        uiGroup = findViewById( R.id.defaultUIViewGroup );
        loader = findViewById( R.id.videoid_loader );
        progressLayout = findViewById( R.id.progressLayout );
        uploadProgressBar = findViewById( R.id.uploadProgressBar );
        progressTextView = findViewById( R.id.progressTextView );
        progressPercentageTextView = findViewById( R.id.progressPercentageTextView );

        // The speaker and the media configuration have to exist before the built-in notification
        // fragment is created with them.
        speaker = new AudioPlayer( this );
        mediaConfiguration = new MediaNotificationConfiguration( this );

        notificationFragment = NotificationFragment.newInstance( mediaConfiguration, speaker );

        // The controller is built last, from the fields set so far, and loads its settings for the
        // chosen language; the session itself does not start here.
        controller = new VideoSession( this, environment, documentType, videoService != null ? videoService : VideoService.VIDEO_ID );
        controller.loadSettings( language );
    }

    /**
     * Destroys the controller without nulling it, cancels audio subscriptions and pending
     * callbacks, then releases the speaker.
     */
    @Override
    protected void onDestroy()
    {
        if ( controller != null )
        {
            controller.destroy();
        }
        if ( !disposables.isDisposed() )
        {
            disposables.dispose();
        }
        handler.removeCallbacksAndMessages( null );
        speaker.release();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    )
    {
        // Code 10 is the request made by checkPermissions. An empty result array counts as
        // refused, and the loop stops at the first denial; for example [GRANTED, DENIED] finishes
        // cancelled with Permissions.Refused.
        if ( requestCode == 10 )
        {
            boolean allGranted = grantResults.length > 0;
            for ( int i = 0; i < grantResults.length && allGranted; i++ )
            {
                allGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }

            if ( !allGranted )
            {
                Log.w( TAG, "onRequestPermissionsResult: not all permissions granted" );

                Intent errorData = new Intent();
                errorData.putExtra( "eu.wellevex.sdk.videoid.RESULT_ERROR_CODE", "Permissions.Refused" );
                errorData.putExtra( "eu.wellevex.sdk.videoid.RESULT_ERROR_MESSAGE", Messages.getErrorMessage( "Permissions.Refused" ) );
                finishWithResultCode( RESULT_CANCELED, errorData );
            }
            else
            {
                startSession();
            }
        }
    }

    protected void readIntentExtras()
    {
        // The audio flag defaults to true when the intent does not carry it.
        Bundle bundle = getIntent().getExtras();
        environment = (Environment) bundle.getSerializable( "eu.wellevex.sdk.videoid.ENVIRONMENT" );
        language = bundle.getString( "eu.wellevex.sdk.videoid.INTENT_LANGUAGE" );
        audioEnabled = bundle.getBoolean( "eu.wellevex.sdk.videoid.INTENT_AUDIO", true );
    }

    /**
     * A non-null fragment from this hook overrides every other choice in showNotification; by
     * default it returns null.
     */
    @Keep
    protected CustomFragment getCustomMultimediaNotification()
    {
        return null;
    }

    @Keep
    protected CustomFragment getCustomFrontMultimediaNotification()
    {
        return null;
    }

    @Keep
    protected CustomFragment getCustomBackMultimediaNotification()
    {
        return null;
    }

    @Keep
    protected CustomFragment getCustomFaceMultimediaNotification()
    {
        return null;
    }

    @Keep
    protected CustomFragment getCustomFeedbackMultimediaNotification()
    {
        return null;
    }

    /**
     * showNotification stores this hook's result in captchaFragment and uses it for INPUT
     * notifications.
     */
    @Keep
    protected CustomFragment getCustomCaptchaMultimediaNotification()
    {
        return null;
    }

    @Keep
    protected CustomFragment getCustomAudioCaptchaMultimediaNotification()
    {
        return null;
    }

    @Keep
    protected CustomFragment getCustomHologramMultimediaNotification()
    {
        return null;
    }

    /**
     * Volume keys control the voice-call stream, and the listener that restores immersive mode is
     * attached again each time the screen resumes.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        setVolumeControlStream( AudioManager.STREAM_VOICE_CALL );
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                visibility -> onSystemUiVisibilityChanged( visibility )
        );
    }

    /**
     * The audio switch listener is attached here. Detection is restarted only after a quad has
     * been received, so a screen that stops before the first quad does not restart detection here.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        uiGroup.getAudioSwitch().setOnCheckedChangeListener(
                ( buttonView, isChecked ) -> onAudioSwitchChanged( buttonView, isChecked )
        );

        if ( quadReceived )
        {
            controller.startDetection();
        }
    }

    /**
     * Pauses detection and releases the speaker each time the screen leaves view; onDestroy
     * releases the speaker again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if ( controller != null )
        {
            controller.pauseDetection();
        }
        speaker.release();
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
        super.onWindowFocusChanged( hasFocus );
    }

    public void finishWithException( ServiceError error )
    {
        Intent errorData = new Intent();

        errorData.putExtra( "eu.wellevex.sdk.videoid.RESULT_ERROR_CODE", error.getCode() );
        // The detail is appended only when present; for example message "Timeout" with detail
        // "upload" gives "Timeout: upload".
        errorData.putExtra( "eu.wellevex.sdk.videoid.RESULT_ERROR_MESSAGE", error.getMessage() + ( ( error.getDetail() != null ) ? ( ": " + error.getDetail() ) : "" ) );
        finishWithResultCode( RESULT_CANCELED, errorData );
    }

    /**
     * The view is made opaque on the UI thread, then fades to transparent over 1000 ms. At the end
     * it is hidden and its alpha is set back to 1 before onFinished runs, so the next fade starts
     * from a known state.
     */
    public void fadeOutFullscreen( final Runnable onFinished )
    {
        runOnUiThread( this::showFullscreenOpaque );
        fullscreenView.animate().alpha( 0f ).setDuration( 1000 ).setListener( new AnimatorListenerAdapter()
        {

            @Override
            public void onAnimationEnd( Animator animation )
            {
                fullscreenView.setVisibility( View.INVISIBLE );
                fullscreenView.setAlpha( 1f );
                if ( onFinished != null )
                {
                    onFinished.run();
                }
            }
        } );
    }

    public void finishWithResult( String result )
    {
        Intent data = new Intent();
        data.putExtra( "eu.wellevex.sdk.videoid.RESULT", result );
        finishWithResultCode( RESULT_OK, data );
    }

    /**
     * Reports a cancelled result carrying the given error code and message, and shares its finish
     * path with the permission and exception errors.
     */
    public void finishWithError( String errorCode, String errorMessage )
    {
        Intent data = new Intent();
        data.putExtra( "eu.wellevex.sdk.videoid.RESULT_ERROR_CODE", errorCode );
        data.putExtra( "eu.wellevex.sdk.videoid.RESULT_ERROR_MESSAGE", errorMessage );
        finishWithResultCode( RESULT_CANCELED, data );
    }

    /**
     * For example, audioEnabled true and enabled false gives false, which hides the switch and
     * mutes audio. The session then starts at once if permissions are held; otherwise it starts
     * from the permission callback.
     */
    public void setAudioEnabled( boolean enabled )
    {
        audioEnabled = audioEnabled && enabled;

        if ( !audioEnabled )
        {
            uiGroup.hideAudioSwitch();
            resetAudio();
        }

        if ( checkPermissions() )
        {
            startSession();
        }
    }

    public void showWaitingMessage()
    {
        runOnUiThread( this::showWaitingAgent );
    }

    /**
     * The phase update is posted to the UI thread while action runs at once on the calling thread,
     * so it can run before the views change.
     */
    public void showPhaseThen( Phase phase, Runnable action )
    {
        runOnUiThread( () -> updateForPhase( phase ) );
        action.run();
    }

    /**
     * The view is prepared transparent and then fades to opaque over 200 ms. When the animation
     * ends the view is made invisible with alpha 1 before onFinished runs.
     */
    public void fadeInFullscreen( final Runnable onFinished )
    {
        runOnUiThread( this::prepareFullscreenFade );
        fullscreenView.animate().alpha( 1f ).setDuration( 200 ).setListener( new AnimatorListenerAdapter()
        {

            @Override
            public void onAnimationEnd( Animator animation )
            {
                fullscreenView.setVisibility( View.INVISIBLE );
                fullscreenView.setAlpha( 1f );
                if ( onFinished != null )
                {
                    onFinished.run();
                }
            }
        } );
    }

    /**
     * Only the notification label is cleared; the loader's visibility is not changed here.
     */
    public void resetLoaderUi()
    {
        runOnUiThread( this::resetUi );
    }
}
