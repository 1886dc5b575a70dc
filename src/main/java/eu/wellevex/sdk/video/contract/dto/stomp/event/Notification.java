/*
 * Notification decoded from JSON by Gson. The enums map lowercase wire names through
 * @SerializedName, and getAction returns UNKNOWN when no action is set. An optional
 * NotificationAcknowledge callback lets the receiver answer the notification once through ack.
 */
package eu.wellevex.sdk.video.contract.dto.stomp.event;

import com.google.gson.annotations.SerializedName;

import eu.wellevex.sdk.video.notify.NotificationAcknowledge;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Notification {
    private String name;
    private NotificationAction action;
    private NotificationType type;
    private Integer ttl;
    private Boolean ack;
    private String title;
    private Message message;
    private Input input;

    private NotificationAcknowledge acknowledge;

    public enum NotificationAction {
        @SerializedName("info") INFO,
        @SerializedName("warning") WARNING,
        @SerializedName("error") ERROR,
        @SerializedName("feedback") FEEDBACK,
        @SerializedName("input") INPUT,
        /**
         * Has no wire name, so it reaches callers only through getAction's fallback when the field
         * is null.
         */
        UNKNOWN
    }

    /**
     * Replaces the Lombok getter so that callers get UNKNOWN rather than null, while the field
     * itself can still be null.
     */
    public NotificationAction getAction() {
        return action != null ? action : NotificationAction.UNKNOWN;
    }

    public enum NotificationType {
        @SerializedName("text") TEXT,
        @SerializedName("video") VIDEO,
        @SerializedName("image") IMAGE
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Message {
        String text;
        String audio;
        String video;
        String image;
        String action;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Input {
        InputType type;
    }

    public enum InputType {
        @SerializedName("string") STRING,
        @SerializedName("number") NUMBER
    }

    public void ack() {
        // Acknowledges with null data.
        ack(null);
    }

    /**
     * Runs the callback at most once, because it is cleared after it runs and later calls find
     * null. If no callback was set, the call does nothing.
     */
    public void ack(String data) {
        if (acknowledge != null) {
            acknowledge.setData(data);
            acknowledge.run();
            acknowledge = null;
        }
    }
}
