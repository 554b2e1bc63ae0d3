/*
 * A fixed event that presents itself as a single mouse click with no key involved. It answers true
 * only to isMouseEvent and isSingleClickEvent, and false to every other query, so code that checks
 * the base event type treats an expanded tree node as a plain click.
 */
package se.draletro.assembly64.model;

public class ExpandedNodeEvent extends KeyOrEnterEvent {

    /**
     * The return type is the base event type, and the private constructor makes this the only way
     * to get one.
     */
    public static KeyOrEnterEvent of() {
        return new ExpandedNodeEvent();
    }

    private ExpandedNodeEvent() {
    }


    @Override
    public boolean isMouseEvent() {
        return true;
    }

    @Override
    public boolean isSingleClickEvent() {
        return true;
    }

    @Override
    public boolean isDoubleClickEvent() {
        return false;
    }

    @Override
    public boolean isKeyEvent() {
        return false;
    }


    @Override
    public boolean isKeyEnterOrKeyRightEvent() {
        return false;
    }

    @Override
    public boolean isKeyEnterEvent() {
        return false;
    }

    @Override
    public boolean isKeyDownEvent() {
        return false;
    }

    @Override
    public boolean isKeyUpEvent() {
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
    public boolean isKeyShiftYUJKELvent() {
        return false;
    }

    @Override
    public boolean isRightClickEvent() {
        return false;
    }

}
