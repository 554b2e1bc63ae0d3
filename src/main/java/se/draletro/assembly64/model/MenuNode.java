/*
 * Describes a menu tree as plain data, built through static factories into three kinds of node.
 * MENU nodes own a child list. MENU_ITEM nodes carry a handler, a shortcut and selected and
 * disabled flags. SEPARATOR nodes carry only visibility. Children are attached with addMenuNode,
 * which acts only on MENU nodes. Visibility is held as a Supplier, so its answer is computed at
 * each get() rather than fixed when the node is built.
 */
package se.draletro.assembly64.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.input.KeyCombination;

/**
 * Menu data generator class. User for to dynamically create the menu structure as a node based tree structure.
 */
public class MenuNode {
    private String name;
    private TYPE type;

    /**
     * Created only for MENU nodes; it stays null for items and separators.
     */
    private List<MenuNode> children;
    private EventHandler<ActionEvent> event;
    private KeyCombination shortcut;
    /**
     * Can be null, for example from ofSeparator() or when a factory receives null, so code that
     * reads it must allow for that.
     */
    private Supplier<Boolean> visible;
    private boolean selected;
    private boolean disabled;

    private MenuNode() {
        // Do nothing
    }

    public static MenuNode ofSeparator() {
        // The separator gets a null visibility supplier, not one that returns true.
        return MenuNode.ofSeparator(null);
    }

    public static MenuNode ofSeparator(Supplier<Boolean> visible) {
        var node = new MenuNode();
        node.visible = visible;
        node.type = TYPE.SEPARATOR;
        return node;
    }

    public static MenuNode ofMenu(String name) {
        // Defaults to a supplier that always answers true.
        return ofMenu(name, () -> true);
    }

    private static MenuNode ofBasic(String name, Supplier<Boolean> visible, TYPE type, boolean selected) {
        var node = new MenuNode();
        node.name = name;
        node.type = type;
        node.selected = selected;
        node.visible = visible;
        return node;
    }

    public static MenuNode ofMenu(String name, Supplier<Boolean> visible) {
        var node = ofBasic(name, visible, TYPE.MENU, false);
        node.children = new ArrayList<>();
        return node;
    }

    public static MenuNode ofMenuItem(String name, Supplier<Boolean> visible) {
        return ofMenuItem(name, visible, null);
    }

    public static MenuNode ofMenuItem(String name, Supplier<Boolean> visible, EventHandler<ActionEvent> event) {
        // The item is enabled, has no shortcut and is not selected.
        return ofMenuItem(name, true, visible, event, null, false);
    }

    public static MenuNode ofMenuItem(String name, boolean enabled, Supplier<Boolean> visible, EventHandler<ActionEvent> event, KeyCombination shortcut, boolean selected) {
        var node = ofBasic(name, visible, TYPE.MENU_ITEM, selected);
        node.shortcut = shortcut;
        // Stored inverted: enabled true gives disabled false.
        node.disabled = !enabled;
        node.event = event;
        return node;
    }

    public List<MenuNode> getChildren() {
        return children;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public TYPE getType() {
        return type;
    }

    public void addMenuNode(MenuNode node) {
        // Adding to a MENU_ITEM or SEPARATOR does nothing and raises no error, since those nodes
        // have no child list.
        if (type.equals(TYPE.MENU)) {
            getChildren().add(node);
        }
    }

    public Supplier<Boolean> getVisible() {
        return visible;
    }

    public EventHandler<ActionEvent> getEvent() {
        return event;
    }

    public KeyCombination getShortcut() {
        return shortcut;
    }

    public enum TYPE {
        MENU, MENU_ITEM, SEPARATOR
    }
}
