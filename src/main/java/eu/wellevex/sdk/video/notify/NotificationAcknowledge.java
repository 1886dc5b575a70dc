/*
 * Runnable base that, when run, passes its stored string to the subclass's acknowledge method.
 */
package eu.wellevex.sdk.video.notify;

import lombok.Data;

/**
 * Acknowledge (ack) notifications using runnables
 */
@Data
public abstract class NotificationAcknowledge implements Runnable {

    /**
     * Stays null unless set through the Lombok-generated setter before run.
     */
    private String data;

    public abstract void acknowledge(String data);

    @Override
    public void run() {
        this.acknowledge(data);
    }

}
