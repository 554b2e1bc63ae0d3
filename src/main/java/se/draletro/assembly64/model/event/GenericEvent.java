package se.draletro.assembly64.model.event;

/**
 * An immutable event: a type and an optional payload (null for a plain signal).
 */
public class GenericEvent<T> {

	private final String type;
	private final T payload;

	private GenericEvent(String type, T payload) {
		this.type = type;
		this.payload = payload;
	}

	public static <T> GenericEvent<T> of(String type) {
		return new GenericEvent<>(type, null);
	}

	public static <T> GenericEvent<T> of(String type, T payload) {
		return new GenericEvent<>(type, payload);
	}

	public String getType() {
		return type;
	}

	public T getPayload() {
		return payload;
	}
}
