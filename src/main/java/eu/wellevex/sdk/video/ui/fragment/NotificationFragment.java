/*
 * Shows one notification as a themed card with a title, text, an optional input field and button,
 * and an image or looping video, then plays the notification's audio once that media has loaded or
 * failed. Create it with newInstance and call setNotification before the view is built, because
 * onCreateView reads the fields that setNotification fills. The close button, a swipe and the
 * auto-close timer all pop the back stack, and the exit animation then acknowledges the
 * notification stored as the card view's tag. The same fragment can be shown again for a later
 * notification, so onStart clears the input and the swipe state.
 */
package eu.wellevex.sdk.video.ui.fragment;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import eu.wellevex.sdk.video.R;
import eu.wellevex.sdk.video.audio.AudioPlayer;
import eu.wellevex.sdk.video.contract.dto.stomp.event.Notification;
import eu.wellevex.sdk.video.ui.configuration.MediaNotificationConfiguration;
import eu.wellevex.sdk.video.ui.gesture.SwipeTouchListener;
import eu.wellevex.sdk.video.ui.view.MKLoader;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableCompletableObserver;

import java.util.Objects;

public class NotificationFragment extends Fragment {

	private static final String TAG = "eu.wellevex.sdk.video.ui.fragment.a";

	private VideoView videoView;
	private EditText inputView;
	private MKLoader loader;

	private String title;
	private String text;
	private String action;

	private String imageUrl;
	private String videoUrl;
	private String audioUrl;

	private Notification notification;
	private CompositeDisposable disposable;

	/**
	 * True for FEEDBACK and INPUT actions, which show the action button; all other cards get
	 * swipe-to-dismiss instead.
	 */
	private boolean interactive = false;

	private MediaNotificationConfiguration theme;
	private AudioPlayer audioProvider;
	/**
	 * -1 after a left swipe, 1 after a right swipe, 0 otherwise; onCreateAnimation reads it to
	 * pick the exit animation, and onStart resets it.
	 */
	private int swipeDirection = 0;
	private boolean soundEnabled = true;

	/**
	 * Runs the delayed auto-close pops; onDestroy removes anything still pending.
	 */
	private final Handler handler = new Handler();

	/**
	 * Delay before auto-close, in milliseconds as used by postDelayed; 0 or less turns auto-close
	 * off.
	 */
	private long autoCloseDelay = 0;

	/**
	 * theme and audioProvider live only in fields, so a fragment recreated by the system through
	 * its no-argument constructor would have them null; VideoActivity does not let the system
	 * recreate its fragments.
	 */
	public static NotificationFragment newInstance(MediaNotificationConfiguration theme, AudioPlayer audioProvider) {
		NotificationFragment instance = new NotificationFragment();
		instance.theme = theme;
		instance.audioProvider = audioProvider;
		return instance;
	}

	/**
	 * The Completable completes when the image has loaded or failed, when the video is prepared or
	 * fails, or at once when there is no media, so the sound chained after it starts only then.
	 */
	private Completable buildShowObservable(View view) {
		return Completable.create(emitter -> showMedia(view, emitter));
	}

	private static void noop(){ }

	/**
	 * An image URL takes precedence, so a notification with both an image and a video shows only
	 * the image.
	 */
	private void showMedia(View view, CompletableEmitter emitter) throws Exception {
		if (imageUrl != null) {
			ImageView imageView = view.findViewById(R.id.notificationImageView);
			imageView.setVisibility(View.VISIBLE);
			Glide.with(this.getContext())
					.load(imageUrl)
					.apply(new RequestOptions()
							.error(R.drawable.ic_broken_image_black_24dp)
							.fitCenter()).listener(new RequestListener<Drawable>() {
				@Override
				public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
					loader.setVisibility(View.INVISIBLE);
					emitter.onComplete();
					return false;
				}

				@Override
				public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
					loader.setVisibility(View.INVISIBLE);
					emitter.onComplete();
					return false;
				}
			}).
					into(imageView);
		} else if (videoUrl != null) {
			videoView = view.findViewById(R.id.notificationVideoView);
			videoView.setZOrderMediaOverlay(true);
			// This background stays until startVideo clears it to transparent once playback
			// begins.
			videoView.setBackgroundColor(theme.getVideoBackgroundColor());

			videoView.setOnPreparedListener(mediaPlayer -> finishOnPrepared(emitter, mediaPlayer));

			videoView.setOnErrorListener((mediaPlayer, what, extra) -> finishOnError(emitter, mediaPlayer, what, extra));

			videoView.setVisibility(View.VISIBLE);
			// With a valid URL, playVideo replaces both listeners set above, so its callbacks complete.
			playVideo(videoUrl, () -> { startVideo(); emitter.onComplete(); }, emitter::onComplete);
		} else
			emitter.onComplete();
	}

	private static void finishOnPrepared(CompletableEmitter emitter, MediaPlayer mediaPlayer) {
		emitter.onComplete();
	}

	/**
	 * Sets the volume to full or silent from soundEnabled and loops the video, then runs the
	 * callback, which starts playback and completes the show step.
	 */
	private void onPrepared(Runnable callback, MediaPlayer player) {
		float volume = soundEnabled ? 1.0f : 0.0f;
		player.setVolume(volume, volume);
		player.setLooping(true);
		if (callback != null)
			callback.run();
	}

	/**
	 * Only URLs accepted by URLUtil.isValidUrl get a video source and the replacement listeners;
	 * anything else is only logged.
	 */
	private void playVideo(String url, Runnable callback, Runnable errorCallback) {
		if (URLUtil.isValidUrl(url)) {
			videoView.setOnPreparedListener(mediaPlayer -> onPrepared(callback, mediaPlayer));
			videoView.setOnErrorListener((mediaPlayer, what, extra) -> onVideoError(errorCallback, mediaPlayer, what, extra));
			videoView.setVideoURI(Uri.parse(url));
		} else
			Log.e(TAG, "playVideo. URL not valid: " + url);
	}

	private static boolean finishOnError(CompletableEmitter emitter, MediaPlayer mediaPlayer, int what, int extra) {
		emitter.onComplete();

		return false;
	}

	/**
	 * Returns true, marking the error as handled for MediaPlayer, only when an error callback was
	 * given and has run.
	 */
	private static boolean onVideoError(Runnable errorCallback, MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "Video player could not play file: " + what + ", " + extra);
		if (errorCallback != null)
			errorCallback.run();
		return errorCallback != null;
	}

	private void startVideo() {
		loader.setVisibility(View.INVISIBLE);
		videoView.setBackgroundColor(Color.TRANSPARENT);
		videoView.start();
	}

	/**
	 * Popping the back stack runs the exit animation, whose end sends the acknowledgement.
	 */
	private void onCloseClicked(View view) {
		getActivity().getSupportFragmentManager().popBackStack();
	}

	public void setAutoCloseDelay(long autoCloseDelay) {
		this.autoCloseDelay = autoCloseDelay;
	}

	/**
	 * With no message, text and action become empty strings and the media URLs become null, so the
	 * card shows no image, video or sound URL.
	 */
	public void setNotification(Notification notification) {
		this.notification = notification;
		this.title = notification.getTitle();
		this.text = notification.getMessage() != null ? notification.getMessage().getText() : "";
		this.action = notification.getMessage() != null ? notification.getMessage().getAction() : "";
		this.imageUrl = notification.getMessage() != null ? notification.getMessage().getImage() : null;
		this.videoUrl = notification.getMessage() != null ? notification.getMessage().getVideo() : null;
		this.audioUrl = notification.getMessage() != null ? notification.getMessage().getAudio() : null;
		this.interactive = notification.getAction() == Notification.NotificationAction.FEEDBACK || notification.getAction() == Notification.NotificationAction.INPUT;
	}

	public void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Holds the show-then-sound chain subscribed in onCreateView; it is disposed in onDestroy.
		disposable = new CompositeDisposable();
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		int resourceId = nextAnim;
		// swipeDirection -1 (left swipe) selects slide_out_left and 1 selects slide_out_right.
		// Entering, and 0, keep nextAnim.
		if (!enter && swipeDirection == -1)
			resourceId = R.anim.slide_out_left;
		else if (!enter && swipeDirection == 1)
			resourceId = R.anim.slide_out_right;

		Animation animation = AnimationUtils.loadAnimation(getActivity(), resourceId);
		// The leaving card's view, input and video are taken now: when the fragment is shown again
		// at once, it already holds the next notification and soon its views.
		final View card = getView();
		final EditText input = inputView;
		final VideoView video = videoView;
		// The entering animation needs no listener work; only the exit animation acknowledges.
		animation.setAnimationListener(enter ? new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		} : new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (video != null)
					video.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Log.d("fragment", "onAnimationEnd");
				// The acknowledgement is sent when the exit animation ends, for the notification
				// the card was made for. INPUT notifications send the typed text.
				Notification shown = (Notification) card.getTag();
				if (shown.getAction() == Notification.NotificationAction.INPUT)
					shown.ack(input.getText().toString());
				else
					shown.ack();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		return animation;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.notification_uiview, container, false);
		// The notification is stored on the view so the exit animation acknowledges the one this
		// card was built for, even after the fields have moved on.
		rootView.setTag(notification);

		if (!interactive) {
			rootView.setOnTouchListener(new SwipeTouchListener(this.getActivity()) {
				@Override
				public void onSwipeLeft() {
					// A left swipe stores -1, which selects slide_out_left on exit.
					swipeDirection = -1;
					// The stored direction must be set before the pop, because the pop asks
					// onCreateAnimation for the exit animation.
					getActivity().getSupportFragmentManager().popBackStack();
				}

				@Override
				public void onSwipeRight() {
					swipeDirection = 1;
					getActivity().getSupportFragmentManager().popBackStack();
				}
			});
		}

		TextView titleView = rootView.findViewById(R.id.notificationTitleView);
		TextView textView = rootView.findViewById(R.id.notificationTextView);
		inputView = rootView.findViewById(R.id.notificationInputTextView);
		loader = rootView.findViewById(R.id.notificationViewLoader);
		Button button = rootView.findViewById(R.id.notificationCloseButton);

		button.setOnClickListener(this::onCloseClicked);

		// The image background colour is used only when there is an image; otherwise the video
		// colour is used, even when there is no media at all.
		rootView.setBackgroundColor(imageUrl != null ? theme.getImageBackgroundColor() : theme.getVideoBackgroundColor());
		button.setBackground(ContextCompat.getDrawable(this.getContext(), theme.getDrawableAcceptId()));
		// Theme sizes are taken as raw pixels, not scaled units.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.getTitleTextSize());
		titleView.setTextColor(theme.getTitleTextColor());
		if (theme.getTitleTypeface() != null)
			titleView.setTypeface(theme.getTitleTypeface());

		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.getMessageTextSize());
		textView.setTextColor(theme.getMessageTextColor());
		if (theme.getMessageTypeface() != null)
			textView.setTypeface(theme.getMessageTypeface());

		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.getButtonTextSize());
		button.setTextColor(theme.getButtonTextColor());
		if (theme.getButtonTypeface() != null)
			button.setTypeface(theme.getButtonTypeface());

		if (title == null)
			titleView.setVisibility(View.GONE);
		else
			titleView.setText(title);

		if (notification.getAction() == Notification.NotificationAction.INPUT) {
			// A missing input spec counts as STRING and gets a text keyboard; any other input type
			// gets the number class.
			inputView.setInputType(
					(notification.getInput() != null ? notification.getInput().getType() : Notification.InputType.STRING) == Notification.InputType.STRING ?
							android.text.InputType.TYPE_CLASS_TEXT :
							android.text.InputType.TYPE_CLASS_NUMBER);
		} else {
			inputView.setVisibility(View.GONE);
		}

		textView.setText(text);

		if (interactive) {
			// The button label is the message's action text, which is empty when the notification
			// has no message.
			button.setText(action);
			button.setVisibility(View.VISIBLE);
		} else  {
			button.setVisibility(View.GONE);
		}

		// andThen starts the sound only after the media step completes; the observer then
		// schedules the auto-close the same way whether the chain completed or failed, for example
		// popping 3 s after the sound ends when autoCloseDelay is 3000.
		disposable.add(buildShowObservable(rootView).andThen(audioProvider.playSound(audioUrl, null)).subscribeWith(
				new DisposableCompletableObserver() {

					@Override
					public void onError(Throwable e) {
						if (autoCloseDelay > 0)
							handler.postDelayed(Objects.requireNonNull(getActivity()).getSupportFragmentManager()::popBackStack, autoCloseDelay);
					}

					@Override
					public void onComplete() {
						if (autoCloseDelay > 0)
							handler.postDelayed(Objects.requireNonNull(getActivity()).getSupportFragmentManager()::popBackStack, autoCloseDelay);
					}
				}
		));

		return rootView;
	}

	@Override
	public void onDestroy() {
		// Disposing cancels a show or sound chain still in progress, so it cannot schedule an
		// auto-close after destruction.
		if (!disposable.isDisposed())
			disposable.dispose();
		// A pending auto-close belongs to this notification only.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Clears text left from an earlier showing, so an INPUT acknowledgement only carries what
		// was typed this time.
		inputView.getText().clear();

		swipeDirection = 0;
	}
}
