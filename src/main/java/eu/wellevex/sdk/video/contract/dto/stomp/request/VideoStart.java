package eu.wellevex.sdk.video.contract.dto.stomp.request;

import eu.wellevex.sdk.video.contract.dto.domain.Protocol;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * VideoStart send information to backend about webcam capture resolution. So, the system is able to get the correct
 * frames resolution.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class VideoStart {
  /**
   * Boxed, so a document type may be left null, unlike the primitive width and height.
   */
  private Integer idType;
  private int width;
  private int height;
  private final int fps;

  private boolean faceRotated;
  private Protocol protocol;
  private UserEnvironment userEnvironment;
  private String language;
  /**
   * Kept apart from width and height, so the visible area can differ from the capture resolution.
   */
  private int visibleWidth;
  private int visibleHeight;

  /**
   * Constructor of the class. The frame rate is always 7.
   *
   * @param idType          type of document
   * @param width           video resolution width
   * @param height          video resolution height
   * @param faceRotated     whether the face is rotated
   * @param protocol        protocol used
   * @param userEnvironment information about the user's environment
   * @param language        To indicate the language used by the user.
   * @param visibleWidth    visible width
   * @param visibleHeight   visible height
   */
  public VideoStart(Integer idType, int width, int height, boolean faceRotated, Protocol protocol, UserEnvironment userEnvironment, String language, int visibleWidth, int visibleHeight) {
    this.idType = idType;
    this.width = width;
    this.height = height;
    // Fixed here rather than passed in, so callers cannot pick a frame rate.
    this.fps = 7;
    this.faceRotated = faceRotated;
    this.protocol = protocol;
    this.userEnvironment = userEnvironment;
    this.language = language;
    this.visibleWidth = visibleWidth;
    this.visibleHeight = visibleHeight;
  }

  /**
   * UserEnvironment object. Store information related to user machine.
   */
  @Getter
  @AllArgsConstructor
  @EqualsAndHashCode
  @ToString
  public static final class UserEnvironment {
    private final String version;
    private final String client;
    private final String ipAddress;
    private final String platform;
    private final Device device;
    /**
     * Holds a Webcams pair, front and back, not a single Webcam.
     */
    private final Webcams webcam;
  }

  /**
   * Device object. Store id and user's device type.
   */
  @Getter
  @AllArgsConstructor
  @EqualsAndHashCode
  @ToString
  public static final class Device {
    private final String id;
    private final String type;
  }

  /**
   * Webcam object. Stores the webcam's height and width.
   */
  @Getter
  @AllArgsConstructor
  @EqualsAndHashCode
  @ToString
  public static final class Webcam {
    /**
     * Boxed, so a camera's width or height may be null.
     */
    private final Integer width;
    private final Integer height;
  }

  /**
   * Stores front and back camera.
   */
  @Getter
  @AllArgsConstructor
  @EqualsAndHashCode
  @ToString
  public static final class Webcams {
    private final Webcam front;
    private final Webcam back;
  }
}
