/*
 * Two transport choices: Adhoc and WebRTC.
 */
package eu.wellevex.sdk.video.contract.dto.domain;

public enum Protocol {
  Adhoc, WebRTC
}
