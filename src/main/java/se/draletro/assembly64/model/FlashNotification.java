/*
 * Wraps a producer of notification info rather than the info itself, so the info only exists once
 * a caller invokes the producer.
 */
package se.draletro.assembly64.model;

import org.glassfish.jersey.internal.util.Producer;

public class FlashNotification {

    private Producer<FlashNotificationInfo> flashNotificationInfoProducer;

    public FlashNotification(Producer<FlashNotificationInfo> flashNotificationInfoProducer) {
        this.flashNotificationInfoProducer = flashNotificationInfoProducer;
    }

    public Producer<FlashNotificationInfo> getFlashNotificationInfoProducer() {
        return flashNotificationInfoProducer;
    }
}
