/*
 * Three fitness outcomes: Ok, NotFit and TooSmall.
 */
package eu.wellevex.sdk.video.contract.dto.domain;

public enum Fitness {
  Ok,
  NotFit,
  TooSmall
}
