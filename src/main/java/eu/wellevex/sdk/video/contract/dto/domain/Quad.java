/*
 * Four corner points: size is measured from p1 to p3, and mirror flips the points horizontally.
 */
package eu.wellevex.sdk.video.contract.dto.domain;

import lombok.Data;

@Data
public final class Quad {

  private final Point p1;
  private final Point p2;
  private final Point p3;
  private final Point p4;

  public Quad(Point p1, Point p2, Point p3, Point p4) {
    this.p1 = p1;
    this.p2 = p2;
    this.p3 = p3;
    this.p4 = p4;
  }

  public int getHeight() {
    return p3.getY() - p1.getY();
  }

  public int getWidth() {
    return p3.getX() - p1.getX();
  }

  /**
   * Mutates the Point objects in place, and the new x values come only from p1 and p2. For
   * example, width 100 with p1.x 10 and p2.x 40 gives p1 60, p2 90, p3 90, p4 60.
   */
  public void mirror(int imageWidth) {
    int p1XBefore = p1.getX();
    int p2XBefore = p2.getX();
    p1.setX(imageWidth - p2XBefore);
    p2.setX(imageWidth - p1XBefore);
    p3.setX(imageWidth - p1XBefore);
    p4.setX(imageWidth - p2XBefore);
  }
}
