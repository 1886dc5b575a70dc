/*
 * Maps event names received over STOMP to event types, first by exact name and then by suffix.
 */
package eu.wellevex.sdk.video.contract.api.stomp;

import java.util.HashMap;
import java.util.Map;

/***
 * Video event types, looked up by their event name
 *****/
public enum VideoEventType {

  RectDetectionAttempted("RectDetection.Attempted"),
  FaceDetectionAttempted("FaceDetection.Attempted"),
  ScanFrameRequested("ScanFrame.Requested"),
  IceCandidateFound("IceCandidate.Found"),
  SdpAnswerGenerated("SdpAnswer.Generated"),
  RTCConnectionEstablished("RTCConnection.Established"),
  VideoConnected("Video.Connected"),
  VideoIDStarted("VideoID.Started"),
  VideoIDCompleted("VideoID.Completed"),
  VideoScanStarted("VideoScan.Started"),
  VideoScanCompleted("VideoScan.Completed"),
  SmileIDStarted("SmileID.Started"),
  SmileIDCompleted("SmileID.Completed"),
  VideoFailed(null),
  Scanning(null),
  Scanned(null),
  Notification("NotificationEvent.Show"),
  IceServers("IceServer.List"),
  NONE(null);

  /**
   * Filled once at class load from each constant's name. Every constant with a null name uses the
   * null key, and each later put replaces the earlier one, so null maps to NONE.
   */
  private static final Map<String, VideoEventType> NAME_TO_VALUE = new HashMap<>(VideoEventType.values().length);

  static {
    for (VideoEventType param : VideoEventType.values()) {
      NAME_TO_VALUE.put(param.getName(), param);
    }
  }

  String name;

  VideoEventType(String name) {
    this.name = name;
  }

  public static VideoEventType getValue(String value) {
    if (NAME_TO_VALUE.containsKey(value)) {
      return NAME_TO_VALUE.get(value);
    }
    // Suffix fallback, tried in this order: "Front.Scanning.Started" gives Scanning, "X.Failed"
    // gives VideoFailed, and a name that matches no rule becomes Notification.
    if (value.endsWith("Scanning.Started")) {
      return Scanning;
    } else if (value.endsWith(".Failed")) {
      return VideoFailed;
    } else if (value.endsWith("StartScanning")) {
      return NONE;
    } else if (value.endsWith(".Scanned")) {
      return Scanned;
    } else {
      return Notification;
    }
  }

  public String getName() {
    return name;
  }
}
