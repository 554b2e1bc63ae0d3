package se.draletro.assembly64.fx.util;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The work queue of MessagingService: a LinkedBlockingQueue, so offer on a full queue drops the
 * element.
 */
public class LinkBlockQueue<E> extends LinkedBlockingQueue<E> {

	private static final long serialVersionUID = 1L;

	public LinkBlockQueue() {
		super();
	}

	public LinkBlockQueue(int capacity) {
		super(capacity);
	}
}
