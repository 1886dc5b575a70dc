/*
 * Integer width and height; Lombok generates accessors, equals, hashCode, toString and both
 * constructors.
 */
package eu.wellevex.sdk.video.contract.dto.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public final class Size {

  private int width;
  private int height;
}
