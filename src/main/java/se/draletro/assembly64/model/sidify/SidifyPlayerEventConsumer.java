/*
 * Callback that receives SidifyPlayerEvent objects through a single method.
 */
package se.draletro.assembly64.model.sidify;

public interface SidifyPlayerEventConsumer {
    void consumeSidifyEvent(SidifyPlayerEvent event);
}
