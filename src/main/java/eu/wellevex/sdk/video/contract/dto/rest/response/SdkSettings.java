/*
 * SDK configuration holding audio settings, message dictionaries keyed by string, and an ad hoc
 * flag.
 */
package eu.wellevex.sdk.video.contract.dto.rest.response;

import eu.wellevex.sdk.video.contract.control.MessagesDictionary;

import java.util.Map;

import lombok.Data;

@Data
public class SdkSettings {

    private AudioSettings audio;

    private Map<String, MessagesDictionary> messages;

    @SuppressWarnings("unused")
    public boolean forceAdhoc = false;

    /**
     * Non-static inner class, so each instance needs an enclosing SdkSettings.
     */
    @Data
    public class AudioSettings {

        public AudioSettings() {
        }

        public AudioSettings(Boolean enabled) {
            this.enabled = enabled;
        }

        private Boolean enabled;
    }
}
