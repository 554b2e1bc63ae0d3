package se.draletro.assembly64;

/**
 * Callback invoked when a task is cancelled.
 */
@FunctionalInterface
public interface CancelListener {
	public void cancel();
}
