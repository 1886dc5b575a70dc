/*
 * Integer x and y; Lombok adds accessors, equality, toString and two constructors.
 */
package eu.wellevex.sdk.video.contract.dto.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public final class Point {

  private int x;
  private int y;
}
