/*
 * Holds back a left click for 200 ms so that another click in that window can cancel it. Right
 * clicks are delivered at once.
 */
package se.draletro.assembly64.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import se.draletro.assembly64.model.KeyOrEnterEvent;

public class DoubleClickBuffer {

	private CountDownLatch latch;
	private Consumer<KeyOrEnterEvent> eventCallback;
	
	public void registerClick(Consumer<KeyOrEnterEvent> eventCallback, KeyOrEnterEvent event)
	{
		if (event.isRightClickEvent())
		{
			latch = null;
			eventCallback.accept(event);
		}	
		else
		{
			this.eventCallback = eventCallback;
			
			if (latch == null)
			{
				final CountDownLatch current = new CountDownLatch(1);
				latch = current;
				ExecutorUtil.executeAsync(() -> 
				{
					try { 
						boolean gotClick = current.await(200, TimeUnit.MILLISECONDS);
						if (!gotClick)
							eventCallback.accept(event);
					}
					catch(InterruptedException ie) { eventCallback.accept(event); }
					finally { if (latch == current) latch = null; }
				});
			}
			else
			{
				latch.countDown();
			}
		}
	}
	
}
