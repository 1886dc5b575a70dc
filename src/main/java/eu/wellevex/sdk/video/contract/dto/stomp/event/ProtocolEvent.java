/*
 * Named protocol message with optional data; Lombok rejects a null name in both constructors and
 * the setter.
 */
package eu.wellevex.sdk.video.contract.dto.stomp.event;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;

@Data
@AllArgsConstructor
public class ProtocolEvent {

    public ProtocolEvent(@NonNull String name) {
        this.name = name;
    }

    @NonNull
    private String name;
    private Object data;
}
