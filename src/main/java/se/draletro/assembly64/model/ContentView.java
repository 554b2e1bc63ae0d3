/*
 * Choice between a two-pane and a three-pane content layout.
 */
package se.draletro.assembly64.model;

public enum ContentView {
    TWO_PANE,
    THREE_PANE
}
