/*
 * Resolves message codes to user-facing text. Error codes are looked up first in the MESSAGES
 * dictionary and then in a small table of bundled Android string resources. Notification codes
 * come only from the dictionary. MESSAGES and resources are static shared state set from outside,
 * and setResources must be called before an error code is resolved through the local table.
 */
package eu.wellevex.sdk.video.contract.control;

import android.content.res.Resources;

import eu.wellevex.sdk.video.R2;

import java.util.HashMap;
import java.util.Map;

public class Messages {

  public static final String DETECTION_FACE_INTRO = "Face.Intro";
  public static final String DETECTION_FACE_FOCUS = "Face.Focus";
  public static final String DETECTION_FACE_SCANNING = "Face.Scanning";
  public static final String DETECTION_FRONT_INTRO = "DocumentFront.Intro";
  public static final String DETECTION_FRONT_SCANNING = "DocumentFront.Scanning";
  public static final String DETECTION_FRONT_FOCUS = "DocumentFront.Focus";
  public static final String DETECTION_BACK_INTRO = "DocumentBack.Intro";
  public static final String DETECTION_BACK_FOCUS = "DocumentBack.Focus";
  public static final String DETECTION_BACK_SCANNING = "DocumentBack.Scanning";
  public static final String ERROR_CONNECTION_LOST = "Connection.Lost";
  public static final String ERROR_INVALID_TOKEN = "AccessToken.Invalid";
  public static final String ERROR_BAD_REQUEST = "VideoID.BadRequest";
  public static final String ERROR_SERVICE_NOT_AVAILABLE = "Service.NotAvailable";
  public static final String ERROR_CAMERAS = "Camera.InvalidRequeriments";
  public static final String NOTIFICATION_WAITING_AGENT = "User.WaitingAgent";
  public static final String NOTIFICATION_SAVING = "VideoID.Finishing";
  public static final String ERROR_NO_PERMISSIONS = "Permissions.Refused";
  public static final String ERROR_USER_ABORTED = "User.Aborted";
  public static final String ERROR_WEBRTC_NOT_AVAILABLE = "RTCConnection.NotAvailable";

  public static MessagesDictionary MESSAGES;
  private static Resources resources;
  /**
   * Only three codes have a bundled fallback: service unavailable, refused permissions and user
   * abort.
   */
  private static final Map<String, Integer> LOCAL_MESSAGES = new HashMap<>();

  static {
    LOCAL_MESSAGES.put(ERROR_SERVICE_NOT_AVAILABLE, R2.StringResources.videoid_service_notAvailable);
    LOCAL_MESSAGES.put(ERROR_NO_PERMISSIONS, R2.StringResources.videoid_permission_denied);
    LOCAL_MESSAGES.put(ERROR_USER_ABORTED, R2.StringResources.videoid_user_aborted);
  }

  public static String getErrorMessage(String code) {
    // A null MESSAGES is handled like a missing entry, so the local table still answers before the
    // dictionary is set.
    String message  = MESSAGES != null ? MESSAGES.getErrors().get(code) : null;
    // Returns the dictionary text if present, otherwise the bundled string if the code is in the
    // local table, otherwise null. For example, Permissions.Refused with no dictionary gives the
    // local permission-denied string.
    return message == null ? LOCAL_MESSAGES.get(code) != null ? resources.getString(LOCAL_MESSAGES.get(code)) : null : message;
  }

  public static String getNotificationMessage(String code) {
    return MESSAGES != null ? MESSAGES.getNotifications().get(code) : null;
  }

  public static void setResources(Resources toSet) {
    resources = toSet;
  }
}
