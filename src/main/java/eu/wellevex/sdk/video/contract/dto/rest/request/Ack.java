/*
 * Request body carrying an input string and, optionally, video and notification identifiers;
 * Lombok @Data generates accessors, equals, hashCode and toString.
 */
package eu.wellevex.sdk.video.contract.dto.rest.request;

import lombok.Data;

@Data
public class Ack {

    /**
     * A single shared instance with every field null; its setters change it for every holder.
     */
    public static Ack EMPTY = new Ack();

    private String videoId;

    private String notificationId;

    private String input;

    public Ack() {
    }

    public Ack(String input) {
        this.input = input;
    }

    public Ack(String videoId, String notificationId, String input) {
        this.videoId = videoId;
        this.notificationId = notificationId;
        this.input = input;
    }
}
