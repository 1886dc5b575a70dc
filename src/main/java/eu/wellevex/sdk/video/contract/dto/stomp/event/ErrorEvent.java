/*
 * Immutable event that pairs an Error with a Notification; the constructor accepts null for either
 * one.
 */
package eu.wellevex.sdk.video.contract.dto.stomp.event;

import lombok.AccessLevel;
import lombok.Value;
import lombok.experimental.FieldDefaults;

@Value
@FieldDefaults(level = AccessLevel.PRIVATE)
public class ErrorEvent {

    Error error;
    Notification notification;

    public ErrorEvent(Error error, Notification notification) {
        this.error = error;
        this.notification = notification;
    }
}
