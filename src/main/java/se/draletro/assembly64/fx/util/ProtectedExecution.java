/*
 * Lets a supplier run only if no other call through the same instance has run within the
 * protection period, which drops duplicate triggers. An atomic compare-and-set admits one caller
 * at a time. After the supplier returns or throws, a background task sleeps for protectionPeriod
 * (default 200) and then releases the flag.
 */
package se.draletro.assembly64.fx.util;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.util.ExecutorUtil;

public class ProtectedExecution<T> {
    private static Logger LOGGER = LoggerFactory.getLogger(ProtectedExecution.class);

    public static final String UNKNOWN = "UNKNOWN";
    private String protectedExecutorName;
    private long protectionPeriod;
    private AtomicBoolean protectionLock;

    public ProtectedExecution(long protectionPeriod, String protectedExecutorName) {
        this.protectionPeriod = protectionPeriod;
        this.protectedExecutorName = protectedExecutorName;
        protectionLock = new AtomicBoolean(false);
    }

    public ProtectedExecution(String protectedExecutorName) {
        this(200L, protectedExecutorName);
    }

    /**
     * A rejected call logs a warning and returns null, so callers cannot tell a rejection from a
     * supplier that returned null.
     */
    public T execute(Supplier<T> supplier) {
        if(protectionLock.compareAndSet(false, true)) {
            try {
                return supplier.get();
            } finally {
                // The period is counted from the supplier's completion, not its start, and the
                // flag stays held throughout.
                ExecutorUtil.executeAsync(() -> {
                    ExecutorUtil.sleep(protectionPeriod);
                    protectionLock.set(false);
                });
            }
        }
        else
            LOGGER.warn("Dupe execution on {}", protectedExecutorName == null ? UNKNOWN : protectedExecutorName);

        return null;
    }
}
