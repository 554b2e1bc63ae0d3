/*
 * Settings describing how a dialog window is opened, built only through the nested Builder reached
 * via the newBuilder overloads. build() snapshots the builder's current state into final fields.
 * Arrays are stored by reference, though, so later changes to a passed params or constructorArgs
 * array show through the built object. A consumer reads the FXML, window flags and callbacks from
 * here when opening the dialog.
 */
package se.draletro.assembly64.model;

import javafx.stage.Stage;
import javafx.stage.Window;

import se.draletro.assembly64.fx.GenericControllerResponseCallback;

public class DialogProperties {
    private final Window owner;
    private final boolean modal;
    private final boolean bare;
    private final boolean showAndWait;
    private final boolean tmpOsxHalt;
    private final boolean center;
    private final boolean skipThemeStyling;
    private final boolean resizeable;
    private final boolean skipCallbackOnWindowClose;
    private final boolean transparent;
    private final String fxml;
    private final String title;
    private final Object[] params;
    private final Object[] constructorArgs;

    /**
     * Two close hooks can be set on their own: a GenericControllerResponseCallback and a plain
     * Runnable. The two onCloseCallback overloads write separate fields, so setting one does not
     * clear the other.
     */
    private final GenericControllerResponseCallback onCloseCallback;
    private final Runnable onCloseCallbackRunnable;
    private final Object controller;


    private DialogProperties(Builder builder) {
        owner = builder.owner;
        modal = builder.modal;
        bare = builder.bare;
        center = builder.center;
        tmpOsxHalt = builder.tmpOsxHalt;
        showAndWait = builder.showAndWait;
        fxml = builder.fxml;
        constructorArgs = builder.constructorArgs;
        params = builder.params;
        title = builder.title;
        onCloseCallback = builder.onCloseCallback;
        onCloseCallbackRunnable = builder.onCloseCallbackRunnable;
        skipThemeStyling = builder.skipThemeStyling;
        resizeable = builder.resizeable;
        transparent = builder.transparent;
        skipCallbackOnWindowClose = builder.skipCallbackOnWindowClose;
        controller = builder.controller;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Sets only the FXML. Every flag stays false except skipCallbackOnWindowClose, which the
     * builder starts as true.
     */
    public static Builder newBuilder(final String fxml) {
        Builder tmp = new Builder();
        return tmp.fxml(fxml);
    }

    /**
     * Title and owner are written straight into builder fields. The owner is taken as a Stage but
     * stored as a Window.
     */
    public static Builder newBuilder(final String fxml, final String title, final Stage owner) {
        Builder tmp = new Builder();
        tmp.title = title;
        tmp.owner = owner;
        return tmp.fxml(fxml);
    }

    /**
     * Copies only owner, controller, modal, constructorArgs, bare, showAndWait, fxml and params.
     * Title, callbacks, center, styling, resizing, transparency and tmpOsxHalt fall back to
     * builder defaults. skipCallbackOnWindowClose goes back to true even if the copy had false.
     */
    public static Builder newBuilder(final DialogProperties copy) {
        Builder builder = new Builder();
        builder.owner = copy.getOwner();
        builder.controller = copy.getController();
        builder.modal = copy.isModal();
        builder.constructorArgs = copy.getConstructorArgs();
        builder.bare = copy.isBare();
        builder.showAndWait = copy.isShowAndWait();
        builder.fxml = copy.getFxml();
        builder.params = copy.getParams();
        return builder;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public boolean isSkipCallbackOnWindowClose() {
        return skipCallbackOnWindowClose;
    }

    public Object[] getConstructorArgs() {
        return constructorArgs;
    }

    public GenericControllerResponseCallback getOnCloseCallback() {
        return onCloseCallback;
    }

    public Runnable getOnCloseCallbackRunnable() {
        return onCloseCallbackRunnable;
    }

    public boolean isResizeable() {
        return resizeable;
    }

    public Object getController() {
        return controller;
    }

    public boolean isTmpOsxHalt() {
        return tmpOsxHalt;
    }

    public String getTitle() {
        return title;
    }

    public Object[] getParams() {
        return params;
    }

    public String getFxml() {
        return fxml;
    }

    public boolean isCenter() {
        return center;
    }

    public Window getOwner() {
        return owner;
    }

    public boolean isShowAndWait() {
        return showAndWait;
    }

    public boolean isModal() {
        return modal;
    }

    public boolean isBare() {
        return bare;
    }

    public boolean isSkipThemeStyling() {
        return skipThemeStyling;
    }

    public static final class Builder {
        private Window owner;
        private boolean modal;
        private boolean transparent;
        private boolean bare;
        private boolean center;
        private boolean showAndWait;
        private boolean tmpOsxHalt;
        private String fxml;
        private String title;
        private Object[] params;
        private Object[] constructorArgs;
        private Object controller;
        private GenericControllerResponseCallback onCloseCallback;
        private Runnable onCloseCallbackRunnable;
        private boolean skipThemeStyling;
        private boolean resizeable;
        /**
         * The only flag that starts true, so a caller who wants it off must call
         * skipCallbackOnWindowClose(false) explicitly.
         */
        private boolean skipCallbackOnWindowClose = true;


        private Builder() {
        }

        public Builder onCloseCallback(GenericControllerResponseCallback val) {
            onCloseCallback = val;
            return this;
        }

        /**
         * Writes into onCloseCallbackRunnable, separate from the GenericControllerResponseCallback
         * slot set by the other overload.
         */
        public Builder onCloseCallback(Runnable val) {
            onCloseCallbackRunnable = val;
            return this;
        }

        public Builder skipCallbackOnWindowClose(boolean val) {
            skipCallbackOnWindowClose = val;
            return this;
        }
        public Builder transparent(boolean val) {
            transparent = val;
            return this;
        }

        public Builder tmpOsxHalt(boolean val) {
            tmpOsxHalt = val;
            return this;
        }

        public Builder skipThemeStyling(boolean val) {
            skipThemeStyling = val;
            return this;
        }

        public Builder owner(Window val) {
            owner = val;
            return this;
        }

        public Builder modal(boolean val) {
            modal = val;
            return this;
        }

        /**
         * modal(), bare(), center() and showAndWait() only turn flags on. bare and center have no
         * boolean overload, so once set on a builder they cannot be turned off again.
         */
        public Builder modal() {
            modal = true;
            return this;
        }

        /**
         * Sets modality and owner together. Passing null still makes the dialog modal, just with
         * no owner.
         */
        public Builder modal(Window owner) {
            modal = true;
            owner(owner);
            return this;
        }

        public Builder controller(Object controller) {
            this.controller = controller;
            return this;
        }

        public Builder bare() {
            bare = true;
            return this;
        }

        public Builder center() {
            center = true;
            return this;
        }

        public Builder showAndWait(boolean val) {
            showAndWait = val;
            return this;
        }

        public Builder resizeable(boolean val) {
            resizeable = val;
            return this;
        }

        public Builder showAndWait() {
            showAndWait = true;
            return this;
        }

        public Builder title(String val) {
            title = val;
            return this;
        }

        public Builder fxml(String val) {
            fxml = val;
            return this;
        }

        /**
         * params(null) stores a one-element array holding null rather than a null array, so
         * consumers see exactly one null parameter. params() with no arguments stores an empty
         * array, and a builder that never calls this leaves params null.
         */
        public Builder params(Object... val) {
            if(val == null) {
                params = new Object[1];
                params[0] = null;
            }
            else {
                params = val;
            }
            return this;
        }

        /**
         * Same null handling as params: a null array becomes a single null argument, and a builder
         * that never calls this leaves constructorArgs null.
         */
        public Builder constructorArgs(Object... val) {
            if(val == null) {
                constructorArgs = new Object[1];
                constructorArgs[0] = null;
            }
            else {
                constructorArgs = val;
            }
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current state, so one builder can
         * produce several variants, all sharing the same argument arrays.
         */
        public DialogProperties build() {
            return new DialogProperties(this);
        }
    }
}
