/*
 * Mutable holder for up to five panes named by border position, so a set of layout regions can be
 * stored and handed around as one object. Every slot starts null and is set on its own, so readers
 * must expect empty positions.
 */
package se.draletro.assembly64.model;

import javafx.scene.layout.Pane;

public class DetachedPane {
    private Pane top;
    private Pane bottom;
    private Pane left;
    private Pane center;
    private Pane right;

    public Pane getTop() {
        return top;
    }

    public void setTop(Pane top) {
        this.top = top;
    }

    public Pane getBottom() {
        return bottom;
    }

    public void setBottom(Pane bottom) {
        this.bottom = bottom;
    }

    public Pane getLeft() {
        return left;
    }

    public void setLeft(Pane left) {
        this.left = left;
    }

    public Pane getCenter() {
        return center;
    }

    public void setCenter(Pane center) {
        this.center = center;
    }

    public Pane getRight() {
        return right;
    }

    public void setRight(Pane right) {
        this.right = right;
    }
}
