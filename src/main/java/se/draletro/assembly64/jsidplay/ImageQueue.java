package se.draletro.assembly64.jsidplay;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Frame queue between a producer thread (emulator or stream receiver) and the FX thread. pull
 * returns null when empty; a queue that falls far behind is cleared so latency cannot grow.
 */
public class ImageQueue<T> {

	private static final int MAX_FRAMES = 60;

	private final Deque<T> queue = new ArrayDeque<>();
	private boolean disposed;

	public ImageQueue() {
	}

	public synchronized void push(T image) {
		if (disposed || image == null) {
			return;
		}
		if (queue.size() >= MAX_FRAMES) {
			queue.clear();
		}
		queue.addLast(image);
	}

	public synchronized T pull() {
		return queue.pollFirst();
	}

	public synchronized void dispose() {
		disposed = true;
		queue.clear();
	}
}
