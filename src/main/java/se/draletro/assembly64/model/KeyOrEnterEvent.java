/*
 * Wraps either a JavaFX mouse event or a key event so that one handler can ask the same yes/no
 * questions of both: is it a single or double click, a right click, Enter, an arrow key, and so
 * on. The of(KeyEvent) and of(MouseEvent) factories wrap real events, and each private constructor
 * sets exactly one of the two fields. The other factories return private subclasses that hardwire
 * their answers and wrap no real key event. Most of these extend AllFalseEvent and override only
 * the predicates they stand for.
 */
package se.draletro.assembly64.model;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Represents either a {@link javafx.scene.input.MouseEvent} or a
 * {@link javafx.scene.input.KeyEvent} event
 * 
 * The idea is to simulate clicks when data is selected via keyboard
 */
public class KeyOrEnterEvent {
    /**
     * Set only by the mouse constructor, and its presence alone decides isMouseEvent in this base
     * class.
     */
    private MouseEvent mouseEvent;
    /**
     * Set only by the key constructor; simulated subclasses leave it null, which is why some
     * predicates check it before use.
     */
    private KeyEvent keyEvent;

    public boolean isMouseEvent() {
        return mouseEvent != null;
    }

    public boolean isKeyEvent() {
        // Derived as the complement, so any instance with no mouse event counts as a key event,
        // including one made through the protected constructor; subclasses override this.
        return !isMouseEvent();
    }

    public boolean isSpace() {
        // The null check matters for simulated events: SimulatedEnterEvent answers true to
        // isKeyEvent but wraps no key event, so it answers false here.
        return isKeyEvent() && keyEvent != null && keyEvent.getCode().equals(KeyCode.SPACE);
    }

    public boolean isKeyShiftYUJKELvent() {
        // True for Y, U, J, K or L only while the meta modifier is held. There is no null check on
        // keyEvent, and the simulated subclasses override this method instead.
        return isKeyEvent() && (keyEvent.getCode().equals(KeyCode.Y) && keyEvent.isMetaDown()
                || keyEvent.getCode().equals(KeyCode.U) && keyEvent.isMetaDown()
                || keyEvent.getCode().equals(KeyCode.J) && keyEvent.isMetaDown()
                || keyEvent.getCode().equals(KeyCode.K) && keyEvent.isMetaDown()
                || keyEvent.getCode().equals(KeyCode.L) && keyEvent.isMetaDown())
        ;
    }

    public boolean isDigitZeroToEight() {
        // Matches the main-row digit keys 0 through 8 only; DIGIT9 and numpad digits are other
        // KeyCode values and give false. Simulated events give false through the null check.
        return isKeyEvent() && keyEvent != null && (keyEvent.getCode().equals(KeyCode.DIGIT1)
                || keyEvent.getCode().equals(KeyCode.DIGIT2)
                || keyEvent.getCode().equals(KeyCode.DIGIT3)
                || keyEvent.getCode().equals(KeyCode.DIGIT4)
                || keyEvent.getCode().equals(KeyCode.DIGIT5)
                || keyEvent.getCode().equals(KeyCode.DIGIT6)
                || keyEvent.getCode().equals(KeyCode.DIGIT7)
                || keyEvent.getCode().equals(KeyCode.DIGIT8)
                || keyEvent.getCode().equals(KeyCode.DIGIT0));
    }
    public KeyCode getKeyCode() {
        // Null for mouse events and for simulated events with no wrapped key event;
        // SimulatedYUJKLClick overrides this to return its stored code.
        return isMouseEvent() || keyEvent == null ? null :keyEvent.getCode();
    }

    public MouseEvent getMouseEvent() {
        return mouseEvent;
    }

    public KeyEvent getKeyEvent() {
        return keyEvent;
    }

    /**
     * Only isKeyEvent and isKeyEnterEvent answer true; isKeyEnterOrKeyRightEvent still answers
     * false, because AllFalseEvent overrides it.
     */
    public static KeyOrEnterEvent ofEnter() {
        return new SimulatedEnterEvent();
    }

    /**
     * Answers true only to isKeyEvent and isKeyDownEvent, with getKeyCode returning null.
     */
    public static KeyOrEnterEvent ofKeyDownEvent() {
        return new SimulatedKeyDownEvent();
    }

    public static KeyOrEnterEvent of(KeyCode keyCode) {
        // Whatever code is passed, isKeyEvent and isKeyShiftYUJKELvent answer true, and getKeyCode
        // returns that code.
        return new SimulatedYUJKLClick(keyCode);
    }
    public boolean isSingleClickEvent() {
        // The click count must be exactly 1, so a triple click (count 3) matches neither this nor
        // isDoubleClickEvent.
        return isMouseEvent() && mouseEvent.getClickCount() == 1;
    }

    public boolean isKeyRightEvent() {
        return isKeyEvent() && keyEvent.getCode().equals(KeyCode.RIGHT);
    }

    public boolean isKeyLeftEvent() {
        return isKeyEvent() && keyEvent.getCode().equals(KeyCode.LEFT);
    }

    public boolean isDoubleClickEvent() {
        return isMouseEvent() && mouseEvent.getClickCount() == 2;
    }

    public boolean isKeyEnterEvent() {
        return isKeyEvent() && keyEvent.getCode().equals(KeyCode.ENTER);
    }

    public boolean isKeyOf(String key) {
        // KeyCode.getKeyCode looks a key up by its display name, such as "A" or "Enter", not by
        // its enum constant name.
        return isKeyEvent() && keyEvent != null && KeyCode.getKeyCode(key).equals(keyEvent.getCode());
    }

    public boolean isKeyEnterOrKeyRightEvent() {
        // Subclasses override this combined check as well, so for them its answer does not come
        // from the two checks it calls here.
        return isKeyEnterEvent() || isKeyRightEvent();
    }

    public boolean isKeyShiftEnterEvent() {
        // Needs Shift held, so a plain Enter passes isKeyEnterEvent but not this check, while
        // Shift+Enter passes both.
        return isKeyEvent() && keyEvent.isShiftDown() && keyEvent.getCode().equals(KeyCode.ENTER);
    }

    /**
     * Check if the event is a key up event.
     */
    public boolean isKeyUpEvent() {
        return isKeyEvent() && keyEvent.getCode() == KeyCode.UP;
    }

    public boolean isKeyDownEvent() {
        return isKeyEvent() && keyEvent.getCode() == KeyCode.DOWN;
    }

    public boolean isRightClickEvent() {
        if (isKeyEvent()) {
            return false;
        }
        // Either the secondary button, or meta held with any button, counts as a right click; for
        // example, meta plus a primary click.
        return mouseEvent.getButton() == MouseButton.SECONDARY || mouseEvent.isMetaDown();
    }

    public static KeyOrEnterEvent ofSingleMouseClick(KeyOrEnterEvent keyOrEnterEvent) {
        // Answers true only to isMouseEvent and isSingleClickEvent; a null argument is accepted.
        return new SimulatedMouseClick(keyOrEnterEvent);
    }

    public static KeyOrEnterEvent ofSingleMouseClick() {
        return new SimulatedMouseClick(null);
    }

    public static KeyOrEnterEvent ofDoubleMouseClick(KeyOrEnterEvent keyOrEnterEvent) {
        // The argument must be non-null, since the constructor calls getMouseEvent on it, and the
        // mouse event it holds becomes this event's getMouseEvent.
        return new SimulatedMouseDoubleClick(keyOrEnterEvent);
    }

    public static KeyOrEnterEvent ofDoubleMouseClick() {
        // The resulting event's getMouseEvent returns null.
        return new SimulatedMouseDoubleClick();
    }

    public static KeyOrEnterEvent ofDoubleMouseClick(double x, double y) {
        // The synthetic mouse event reports (x, y) as both its scene and screen position.
        return new SimulatedMouseDoubleClick(x, y);
    }

    public static KeyOrEnterEvent of(KeyEvent keyEvent) {
        return new KeyOrEnterEvent(keyEvent);
    }

    public static KeyOrEnterEvent of(MouseEvent mouseEvent) {
        return new KeyOrEnterEvent(mouseEvent);
    }

    /**
     * For subclasses only; both wrapped events stay null.
     */
    protected KeyOrEnterEvent() {
        // Do nothing
    }

    private KeyOrEnterEvent(MouseEvent mouseEvent) {
        this.mouseEvent = mouseEvent;
    }

    private KeyOrEnterEvent(KeyEvent keyEvent) {
        this.keyEvent = keyEvent;
    }

    private static class SimulatedKeyDownEvent extends AllFalseEvent {
        @Override
        public boolean isKeyDownEvent() {
            return true;
        }

        @Override
        public boolean isKeyEvent() {
            return true;
        }
    }

    private static class SimulatedEnterEvent extends AllFalseEvent {
        @Override
        public boolean isKeyEvent() {
            return true;
        }

        @Override
        public boolean isKeyEnterEvent() {
            return true;
        }
    }

    /**
     * Simulated subclasses start from this class. Its overrides answer false without touching the
     * null wrapped events, so subclasses that claim to be key events never reach base checks that
     * call keyEvent.getCode().
     */
    private static class AllFalseEvent extends KeyOrEnterEvent {
        @Override
        public boolean isKeyEvent() {
            return false;
        }

        @Override
        public boolean isKeyShiftYUJKELvent() {
            return false;
        }

        @Override
        public boolean isDoubleClickEvent() {
            return false;
        }

        @Override
        public boolean isKeyDownEvent() {
            return false;
        }

        @Override
        public boolean isKeyEnterEvent() {
            return false;
        }

        @Override
        public boolean isKeyEnterOrKeyRightEvent() {
            return false;
        }

        @Override
        public boolean isKeyLeftEvent() {
            return false;
        }

        @Override
        public boolean isKeyRightEvent() {
            return false;
        }

        @Override
        public boolean isKeyShiftEnterEvent() {
            return false;
        }

        @Override
        public boolean isKeyUpEvent() {
            return false;
        }

        @Override
        public boolean isMouseEvent() {
            return false;
        }

        @Override
        public boolean isRightClickEvent() {
            return false;
        }

        @Override
        public boolean isSingleClickEvent() {
            return false;
        }

        @Override
        public boolean isKeyOf(String key) {
            return false;
        }
    }

    private static final class SimulatedMouseClick extends AllFalseEvent {
        /**
         * Holds the source's mouse event, or null when none was given.
         */
        private MouseEvent origEvent;

        public SimulatedMouseClick(KeyOrEnterEvent keyOrEnterEvent) {
            if (keyOrEnterEvent != null) {
                this.origEvent = keyOrEnterEvent.getMouseEvent();
            }
        }

        @Override
        public boolean isMouseEvent() {
            return true;
        }

        @Override
        public boolean isSingleClickEvent() {
            return true;
        }
    }

    private static final class SimulatedMouseDoubleClick extends AllFalseEvent {
        /**
         * Returned by the getMouseEvent override below; it is null after the no-argument
         * constructor.
         */
        private MouseEvent origEvent;

        public SimulatedMouseDoubleClick(KeyOrEnterEvent keyOrEnterEvent) {
            origEvent = keyOrEnterEvent.getMouseEvent();
        }

        public SimulatedMouseDoubleClick() {
        }

        public SimulatedMouseDoubleClick(double x, double y) {
           // The arguments set a null source, target, event type and button, (x, y) as both scene
           // and screen coordinates, and a click count of 2. The only true flag is
           // primaryButtonDown.
           origEvent = new MouseEvent(null, null, null, x, y, x, y, null, 2, false, false, false, false, true, false, false, false, false, false, null);
        }

        @Override
        public MouseEvent getMouseEvent() {
            return origEvent;
        }

        @Override
        public boolean isMouseEvent() {
            return true;
        }

        @Override
        public boolean isDoubleClickEvent() {
            return true;
        }
    }

    /**
     * Extends the base class directly and repeats the false overrides. It does not override
     * isKeyOf, isSpace or isDigitZeroToEight, so the base checks answer false, since no key event
     * is wrapped.
     */
    private static final class SimulatedYUJKLClick extends KeyOrEnterEvent {
        private KeyCode keyCode;

        public SimulatedYUJKLClick(KeyCode keyCode) {
            this.keyCode = keyCode;
        }

        @Override
        public KeyCode getKeyCode() {
            return keyCode;
        }

        @Override
        public boolean isKeyEvent() {
            return true;
        }

        @Override
        public boolean isKeyShiftYUJKELvent() {
            return true;
        }

        @Override
        public boolean isDoubleClickEvent() {
            return false;
        }

        @Override
        public boolean isKeyDownEvent() {
            return false;
        }

        @Override
        public boolean isKeyEnterEvent() {
            return false;
        }

        @Override
        public boolean isKeyEnterOrKeyRightEvent() {
            return false;
        }

        @Override
        public boolean isKeyLeftEvent() {
            return false;
        }

        @Override
        public boolean isKeyRightEvent() {
            return false;
        }

        @Override
        public boolean isKeyShiftEnterEvent() {
            return false;
        }

        @Override
        public boolean isKeyUpEvent() {
            return false;
        }

        @Override
        public boolean isMouseEvent() {
            return false;
        }

        @Override
        public boolean isRightClickEvent() {
            return false;
        }

        @Override
        public boolean isSingleClickEvent() {
            return false;
        }
    }
}
