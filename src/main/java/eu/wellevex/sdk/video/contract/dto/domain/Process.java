/*
 * Two process modes: Attended and Unattended.
 */
package eu.wellevex.sdk.video.contract.dto.domain;

public enum Process {
  Attended, Unattended
}
