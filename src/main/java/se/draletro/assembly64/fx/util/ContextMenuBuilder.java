/*
 * Collects menu entries addressed by slash-separated paths into a tree of MenuNode objects, then
 * renders that tree as a JavaFX ContextMenu or Menu. Each add call splits its path, finds or
 * creates intermediate MENU nodes by name, and appends the new node at the last level. All add
 * methods return the builder so calls can be chained. Visibility is checked when a node is added
 * and again when the tree is rendered. build also clears the shortcut accelerators once the
 * context menu hides.
 */
package se.draletro.assembly64.fx.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCombination;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.internal.util.Producer;

import se.draletro.assembly64.model.MenuNode;

public class ContextMenuBuilder {
    /**
     * Top-level nodes are kept in insertion order, and the rendered menu follows that order.
     */
    private List<MenuNode> rootNode;
    /**
     * This is evaluated once, when the builder is created. When it is false, the tree is still
     * built, but build and buildMenu return null.
     */
    private boolean showMenu;
    private Scene scene;
    /**
     * Holds the items that have accelerators, filled by attachLevel, so that build's hidden
     * handler can clear them.
     */
    private List<MenuItem> shortcutNodes = new ArrayList<>();

    private ContextMenuBuilder(boolean showMenu) {
        this.rootNode = new ArrayList<>();
        this.showMenu = showMenu;
    }

    private ContextMenuBuilder(boolean showMenu, Scene scene) {
        this.rootNode = new ArrayList<>();
        this.showMenu = showMenu;
        this.scene = scene;
        this.shortcutNodes = new ArrayList<>();
    }

    public static ContextMenuBuilder newBuilder() {
        return new ContextMenuBuilder(true);
    }

    /**
     * The producer is called immediately, not at build time.
     */
    public static ContextMenuBuilder newBuilder(Producer<Boolean> showMenu) {
        return new ContextMenuBuilder(showMenu.call());
    }

    public static ContextMenuBuilder newBuilder(Producer<Boolean> showMenu, Scene scene) {
        return new ContextMenuBuilder(showMenu.call(), scene);
    }

    /**
     * A leading slash is removed and the rest is split on "/". For example, "/File/Open" becomes
     * ["File", "Open"] and "separator" becomes ["separator"].
     */
    private static String[] resolveMenuPath(String path) {
        return StringUtils.removeStart(path, "/").split("/");
    }

    /**
     * The last path segment becomes the display name.
     */
    private static String resolveMenuName(String[] path) {
        return path[path.length - 1];
    }

    /**
     * At level path.length - 1 the node is appended. At lower levels the first MENU child named
     * path[currentLevel] is reused, or a new one is created, and the recursion descends into it.
     * For ["A", "B", "Item"], menus A and B are found or created and Item is added inside B. Leaf
     * nodes are never merged, so calling addMenu("A") twice gives two A menus.
     */
    private static void addNodeInternal(String[] path, int currentLevel, List<MenuNode> nodes, MenuNode node) {
        // The visible supplier is evaluated here. A hidden node is dropped before any intermediate
        // menus are created for its path.
        if(node.getVisible() != null && !node.getVisible().get())
            return ;

        if(path.length - 1 == currentLevel) {
            nodes.add(node);
        } else {
            Optional<MenuNode> subMenu = nodes.stream()
                    .filter(item -> item.getType().equals(MenuNode.TYPE.MENU) && item.getName().equals(path[currentLevel])).findFirst();

            //If current item canot be found, create it
            if(!subMenu.isPresent()) {
                MenuNode createdNode = MenuNode.ofMenu(path[currentLevel]);
                nodes.add(createdNode);
                addNodeInternal(path, currentLevel + 1, createdNode.getChildren(), node);
            }
            else {
                addNodeInternal(path, currentLevel + 1, subMenu.get().getChildren(), node);
            }
        }
    }

    public ContextMenuBuilder addMenu(String pathToMenu) {
        return addMenu(pathToMenu, () -> true);
    }

    /**
     * The menu keeps its visible supplier, which attachLevel calls again at render time.
     */
    public ContextMenuBuilder addMenu(String menuPath, Supplier<Boolean> visible) {
        String[] path = resolveMenuPath(menuPath);
        MenuNode node = MenuNode.ofMenu(resolveMenuName(path), visible);

        addNodeInternal(path, 0, rootNode, node);

        return this;
    }


    /**
     * This item is enabled, has no shortcut and is not selected.
     */
    public ContextMenuBuilder addMenuItem(String path, Supplier<Boolean> visible, EventHandler<ActionEvent> event) {
        return addMenuItem(path, true, visible, event, null, false);
    }

    public ContextMenuBuilder addMenuItem(String path, EventHandler<ActionEvent> event) {
        return addMenuItem(path, true, event);
    }

    public ContextMenuBuilder addMenuItem(String path, EventHandler<ActionEvent> event, boolean selected) {
        return addMenuItem(path, true, () -> true, event, null, selected);
    }

    /**
     * A null visible supplier counts as always visible, because every check tests for null first.
     */
    public ContextMenuBuilder addMenuItem(String path, boolean enabled, EventHandler<ActionEvent> event) {
        return addMenuItem(path, enabled, null, event, null, false);
    }

    public ContextMenuBuilder addMenuItem(String menuPath, boolean enabled, Supplier<Boolean> visible, EventHandler<ActionEvent> event) {
        return addMenuItem(menuPath, enabled, visible, event, null, false);
    }

    public ContextMenuBuilder addMenuItem(String menuPath, Supplier<Boolean> visible, EventHandler<ActionEvent> event, KeyCombination shortcut) {
        return addMenuItem(menuPath, true, visible, event, shortcut, false);
    }

    public ContextMenuBuilder addMenuItem(String menuPath, EventHandler<ActionEvent> event, KeyCombination shortcut) {
        return addMenuItem(menuPath, true, () -> true, event, shortcut, false);
    }

    /**
     * All other addMenuItem overloads end here with their defaults filled in.
     */
    public ContextMenuBuilder addMenuItem(String menuPath, boolean enabled, Supplier<Boolean> visible, EventHandler<ActionEvent> event, KeyCombination shortcut, boolean selected) {
        final String[] path = resolveMenuPath(menuPath);
        this.addNodeInternal(path, MenuNode.ofMenuItem(resolveMenuName(path), enabled, visible, event, shortcut, selected));
        return this;
    }

    private void addNodeInternal(String[] path, MenuNode node) {
        addNodeInternal(path, 0, rootNode, node);
    }

    public ContextMenuBuilder addSeparator() {
        return addSeparator("");
    }

    public ContextMenuBuilder addSeparator(Producer<Boolean> visible) {
        return addSeparator("", visible);
    }

    /**
     * Appending "/separator" puts the separator inside the menu at path. An empty path gives
     * "/separator", which resolves to the top level.
     */
    public ContextMenuBuilder addSeparator(String path) {
        this.addNodeInternal(resolveMenuPath(path + "/separator"), MenuNode.ofSeparator());
        return this;
    }

    /**
     * Visibility is decided once, here, rather than at render time as it is for menus and items.
     */
    public ContextMenuBuilder addSeparator(String path, Producer<Boolean> visible) {
        if(visible.call())
            this.addNodeInternal(resolveMenuPath(path + "/separator"), MenuNode.ofSeparator());
        return this;
    }

    /**
     * When the menu hides, the accelerators of the collected items are set to null, so their
     * shortcuts stop acting on the scene.
     */
    public ContextMenu build() {
        ContextMenu menu = new ContextMenu();
        menu.setOnHidden(evt -> shortcutNodes.stream().forEach(item -> item.setAccelerator(null)));
        attachLevel(menu.getItems(), rootNode);
        return showMenu ? menu : null;
    }

    /**
     * No hidden handler is registered here, so accelerators set on these items stay in place.
     */
    public Menu buildMenu(String menuName) {
        Menu menu = new Menu(menuName);
        attachLevel(menu.getItems(), rootNode);
        return showMenu ? menu : null;
    }

    /**
     * Mirrors the node tree recursively. A hidden MENU is skipped together with all its children.
     */
    private void attachLevel(List<MenuItem> menuItems, List<MenuNode> nodes) {
        for(MenuNode node : nodes) {
            switch(node.getType()) {
                case MENU:
                    //If menu is off or hidden, skip adding menu and children
                    if(node.getVisible() != null && !node.getVisible().get())
                        continue;

                    Menu menu = new Menu(node.getName());
                    menuItems.add(menu);
                    attachLevel(menu.getItems(), node.getChildren());
                    break;

                case MENU_ITEM:

                    if(node.getVisible() != null && !node.getVisible().get())
                        continue;

                    // A selected item becomes a CheckMenuItem with " *" added to its label. This
                    // code does not set its checked state.
                    MenuItem menuItem = node.isSelected() ?
                            new CheckMenuItem(node.getName() + " *") :
                            new MenuItem(node.getName());

                    menuItem.setAccelerator(node.getShortcut());
                    menuItem.setOnAction(node.getEvent());
                    menuItem.setDisable(node.isDisabled());

                    menuItems.add(menuItem);

                    //If Menu Item has a shortcut, add it as node for accelerator to be deleted when menu closes. Otherwise it will reside active on the scene, although the menu is closed.
                    if(node.getShortcut() != null)
                        shortcutNodes.add(menuItem);

                    break;

                // Separators are not checked for visibility here, because hidden ones never enter
                // the tree.
                case SEPARATOR:
                    menuItems.add(new SeparatorMenuItem());
                    break;
            }
        }
    }
}
