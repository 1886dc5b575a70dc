/*
 * Abstract support Fragment that receives a notification, a video session and typed text through
 * setters, and acknowledges the notification when destroyed, so the notification must be set
 * before onDestroy.
 */
package eu.wellevex.sdk.video.ui.fragment;

import android.support.annotation.Keep;
import android.support.v4.app.Fragment;

import eu.wellevex.sdk.video.contract.dto.stomp.event.Notification;
import eu.wellevex.sdk.video.notify.VideoSession;

import lombok.Setter;

public abstract class CustomFragment extends Fragment {

	@Setter
	private Notification notification;

	@Setter
	private VideoSession session;

	@Setter
	private String inputText;

	@Override
	public void onDestroy() {
		// INPUT notifications send inputText with the acknowledgement, except the one named
		// AudioCaptcha.Validate, which is acknowledged without text like other actions.
		if (notification.getAction() == Notification.NotificationAction.INPUT && !notification.getName().equals("AudioCaptcha.Validate"))
			notification.ack(inputText);
		else
			notification.ack();

		super.onDestroy();
	}

	@Keep
	public enum NotificationType {
		FEEDBACK, CAPTCHA, AUDIO_CAPTCHA, HOLOGRAM, VIEW
	}

	@Keep
	public enum InputType {
		TEXT, NUMBER, NONE
	}
}
