/*
 * No-argument callback like Runnable whose run may throw any checked exception.
 */
package se.draletro.assembly64.model;

@FunctionalInterface
public interface SilentRunnable {
    void run() throws Exception;
}
