/*
 * Builds the STOMP destination strings: fixed ones as constants, service-dependent ones from a
 * shared mutable prefix. updatePrefix picks the prefix for the chosen VideoService, and the four
 * getters append their action to the current prefix, so updatePrefix must run before them.
 */
package eu.wellevex.sdk.video.contract.api.stomp;

import eu.wellevex.sdk.video.contract.api.rest.VideoService;

public class VideoDestination {

  private static final String SMILE_ID_PREFIX =  "/smileId.";
  private static final String VIDEO_ID_PREFIX =  "/videoId.";
  private static final String VIDEO_SCAN_PREFIX =  "/videoScan.";
  private static final String KURENTO_PREFIX =  "/conference.";
  private static final String USER_PREFIX =  "/user";
  public static final String ICE_SERVERS = "/iceServer.list";
  public static final String VIDEO_EVENT = USER_PREFIX + "/videoId.event";
  public static final String KURENTO_CONNECT = KURENTO_PREFIX + "connectUser";
  public static final String KURENTO_ADD_ICE_CANDIDATE = KURENTO_PREFIX +  "addIceCandidate";
  public static final String VIDEO_ADD_FRAME = VIDEO_ID_PREFIX + "frame";
  /**
   * Shared by all callers and null until updatePrefix assigns it.
   */
  public static String VIDEO_PREFIX;

  /**
   * Built on each call, so a later updatePrefix changes the result; after VIDEO_SCAN this returns
   * "/videoScan.startScanning".
   */
  public static String getVideoStart() {
    return VIDEO_PREFIX + "startScanning";
  }

  public static String getVideoResume() {
    return VIDEO_PREFIX + "resume";
  }

  public static String getVideoAck() {
    return VIDEO_PREFIX + "ack";
  }

  public static String getVideoFinish() {
    return VIDEO_PREFIX + "stopScanning";
  }

  public static void updatePrefix(VideoService videoService) {
    switch (videoService) {
      case VIDEO_ID:
        VIDEO_PREFIX = VIDEO_ID_PREFIX;
        break;
      case VIDEO_SCAN:
        VIDEO_PREFIX = VIDEO_SCAN_PREFIX;
        break;
      case SMILE_ID:
        VIDEO_PREFIX = SMILE_ID_PREFIX;
        break;
    }
  }
}
