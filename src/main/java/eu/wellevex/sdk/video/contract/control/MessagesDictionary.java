/*
 * Holds code-to-text maps for errors and notifications; Lombok generates the accessors and both
 * constructors.
 */
package eu.wellevex.sdk.video.contract.control;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MessagesDictionary {
  private Map<String, String> errors;
  private Map<String, String> notifications;
}
