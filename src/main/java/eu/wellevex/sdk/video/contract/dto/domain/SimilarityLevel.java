/*
 * Similarity grades, running from None through High down to VeryLow.
 */
package eu.wellevex.sdk.video.contract.dto.domain;

public enum SimilarityLevel {
  None,
  High,
  Medium,
  Low,
  VeryLow
}
