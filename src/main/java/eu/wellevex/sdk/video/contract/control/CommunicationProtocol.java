/*
 * Holds the two protocol version identifiers as string constants.
 */
package eu.wellevex.sdk.video.contract.control;

public class CommunicationProtocol {

  public static final String VERSION_1 = "1";
  public static final String VERSION_1_1 = "1.1";

}
