/*
 * Debounces bursts of events. Each registerEvent call interrupts the thread recorded in
 * runningThread and starts a fresh one that sleeps for silentTime milliseconds. That thread then
 * runs either the Runnable or the Consumer passed to the constructor. Only the thread still
 * recorded when its sleep ends fires, so events at 0 and 100 ms with silentTime 500 give one
 * callback near 600 ms.
 */
package se.draletro.assembly64.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

public class DuplicateEventConsumer<T> {

    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
    private Runnable callback;
    Consumer<T> callbackFunction;
    private T payload;
    private int silentTime;
    private Thread runningThread;

    public DuplicateEventConsumer(int silentTime, Runnable callback) {
        this.silentTime = silentTime;
        this.callback = callback;

    }

    public DuplicateEventConsumer(int silentTime, Consumer<T> callbackFunction) {
        this.silentTime = silentTime;
        this.callbackFunction = callbackFunction;
    }

    /**
     * The payload is stored before the wait restarts, and the Consumer receives whatever value is
     * stored when the callback fires.
     */
    public void registerEvent (T payload) {
        this.payload = payload;
        registerEvent();
    }

    // Restarts the wait; the callback only fires once no new event arrives within silentTime.
    public synchronized void registerEvent () {

        if (runningThread != null) {
            runningThread.interrupt();
        }
        runningThread = new Thread(() -> {
            try {
                Thread.sleep(silentTime);
                synchronized (DuplicateEventConsumer.this) {
                    // An interrupt can arrive after the sleep has already ended, so this identity
                    // check under the lock stops a replaced thread from firing as well.
                    if (runningThread != Thread.currentThread()) {
                        return;
                    }
                    runningThread = null;
                }
                if (callback != null) {
                    callback.run();
                }
                else {
                    if (callbackFunction != null) {
                        callbackFunction.accept(payload);
                    }
                }
            }
            catch (InterruptedException e) {

            }

        });
        runningThread.start();

    }
}
