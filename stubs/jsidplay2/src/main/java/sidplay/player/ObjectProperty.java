// Local replacement for jSIDPlay2's observable property API used by the program.
package sidplay.player;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class ObjectProperty<T> {

    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private final String name;
    private volatile T value;

    public ObjectProperty(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public T get() {
        return value;
    }

    /** Listeners get a PropertyChangeEvent whose new value is the value set, when it differs from the old one. */
    public void set(T value) {
        T old = this.value;
        this.value = value;
        support.firePropertyChange(name, old, value);
    }

    public void addListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    public void removeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }
}
