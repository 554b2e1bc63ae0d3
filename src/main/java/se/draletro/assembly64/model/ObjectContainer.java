package se.draletro.assembly64.model;

/**
 * Mutable holder for one value, shared between lambdas, worker threads and the FX thread.
 */
public class ObjectContainer<T> {

    private volatile T payload;

    public ObjectContainer() {
    }

    public ObjectContainer(T payload) {
        this.payload = payload;
    }

    public T getPayload() {
        return payload;
    }

    public void setPayload(T payload) {
        this.payload = payload;
    }
}
