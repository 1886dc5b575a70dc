/*
 * Immutable error record with an id, timestamp, error name and message; @Value and FieldDefaults
 * make every field private and final.
 */
package eu.wellevex.sdk.video.contract.dto.stomp.event;

import java.util.Date;

import lombok.AccessLevel;
import lombok.Value;
import lombok.experimental.FieldDefaults;

@Value
@FieldDefaults(level = AccessLevel.PRIVATE)
public class Error {
    String errorId;
    /**
     * Stored as passed, with no copy made.
     */
    Date date;
    String error;
    String message;

    public Error(String errorId, Date date, String error, String message) {
        this.errorId = errorId;
        this.date = date;
        this.error = error;
        this.message = message;
    }
}
