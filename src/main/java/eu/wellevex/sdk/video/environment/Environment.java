package eu.wellevex.sdk.video.environment;

import java.io.Serializable;
import java.net.URL;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * This object stores the information related to the environment.
 */
@Getter
@EqualsAndHashCode
@ToString
public final class Environment  implements Serializable {
  private final String restURL;
  private final String wsURL;

  /**
   * Authorization token.
   */
  private final String authorizationToken;

  /**
   * Constructor of the class.
   *
   * @param restUrl       rest url
   * @param authorizationToken    authorizationToken
   */
  public Environment(URL restUrl, String authorizationToken) {
    // A null URL fails here with NullPointerException before any field is set.
    this.restURL = restUrl.toString();
    this.wsURL = convertToWebSocketUrl(restUrl);
    this.authorizationToken = authorizationToken;
  }

  /**
   * Transforms a http url to a ws url.
   * @param restUrl the REST URL to be transformed
   * @return restUrl transformed to websocket URL
   */
  private String convertToWebSocketUrl(URL restUrl) {
    String scheme = restUrl.getProtocol();
    switch (scheme) {
      case "http":
        return restUrl.toString().replaceFirst("http", "ws");

      case "https":
        return restUrl.toString().replaceFirst("https", "wss");

      default:
        // Any other scheme, such as ftp, makes the constructor throw.
        throw new RuntimeException("The URL " + restUrl + " does not start with http/https");
    }
  }

  /**
   * Same value as the Lombok getter getWsURL().
   */
  public String getWebSocketUrl() {
    return wsURL;
  }
}
