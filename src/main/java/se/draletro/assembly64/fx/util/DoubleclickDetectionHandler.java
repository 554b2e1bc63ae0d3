/*
 * Tells single mouse clicks from double clicks and passes each result, and any key event, to one
 * consumer. The first primary click arms a latch, and a background task waits 300 ms on it. A
 * second click in that window counts the latch down, which yields a double click, while a timeout
 * yields a single click. Results are delivered on the JavaFX thread through Platform.runLater.
 * Secondary or meta-held clicks skip detection and clear any pending latch.
 */
package se.draletro.assembly64.fx.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import se.draletro.assembly64.model.KeyOrEnterEvent;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.util.ExecutorUtil;

public class DoubleclickDetectionHandler {

    private Consumer<KeyOrEnterEvent> eventConsumer;
    /**
     * The field is volatile because the FX thread and the background waiter both read and write
     * it. Null means no click is pending.
     */
    private volatile CountDownLatch latch = null;

    public DoubleclickDetectionHandler(Consumer<KeyOrEnterEvent> eventConsumer) {
        this.eventConsumer = eventConsumer;
    }

    private void reset() {
        this.latch = null;
    }

    public void handleEvent(KeyOrEnterEvent keyOrEnterEvent) {
        MessagingService.getInstance().sendSignal("inactivate_criteria_field");

        if(keyOrEnterEvent.isMouseEvent()) {
            MouseEvent mouseEvent = keyOrEnterEvent.getMouseEvent();

            //Let right clicks pass through, as they are launching context menu for example
            if(mouseEvent.getButton() == MouseButton.SECONDARY || mouseEvent.isMetaDown()) {
                // reset only clears the field. A waiter that is already running still reports a
                // single click when its 300 ms runs out.
                reset();
                eventConsumer.accept(keyOrEnterEvent);
                return;
            }

            //Wait for the second click and signal already stopped thread
            CountDownLatch current = latch;
            // The field is read once into a local, so the null check and countDown use the same
            // latch even if the waiter resets the field concurrently.
            if(current == null) {
                CountDownLatch clickLatch = new CountDownLatch(1);
                this.latch = clickLatch;
                ExecutorUtil.executeAsync(() -> {

                    try {
                        boolean await = clickLatch.await(300, TimeUnit.MILLISECONDS);
                        // The field is cleared before dispatching, so the next click starts a new
                        // detection.
                        reset();

                        if(await) {
                            Platform.runLater(() -> {
                                // The double-click event is built from the first click's event.
                                // The second click itself is never forwarded.
                                eventConsumer.accept(KeyOrEnterEvent.ofDoubleMouseClick(keyOrEnterEvent));
                            });

                        } else {
                            Platform.runLater(() -> {
                                eventConsumer.accept(KeyOrEnterEvent.ofSingleMouseClick(keyOrEnterEvent));
                            });
                        }
                    } catch (InterruptedException te) {
                        reset();
                    }
                });
            } else {
                current.countDown();
            }

        } else if(keyOrEnterEvent.isKeyEvent()) {
            eventConsumer.accept(keyOrEnterEvent);
        }
    }
}
