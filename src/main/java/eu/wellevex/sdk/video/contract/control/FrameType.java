/*
 * Three frame kinds: detection, scanning, or none.
 */
package eu.wellevex.sdk.video.contract.control;

public enum FrameType {
  DETECTION, SCANNING, NONE
}
