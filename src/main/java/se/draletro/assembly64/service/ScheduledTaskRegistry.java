/*
 * Runs every registered Runnable on one background thread, first 10 seconds after the singleton is
 * created and then every 3600 seconds.
 */
package se.draletro.assembly64.service;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.util.ExecutorUtil;

public class ScheduledTaskRegistry {

    private static Logger LOGGER = LoggerFactory.getLogger(ScheduledTaskRegistry.class);

    /**
     * One thread, so tasks run one after another and a slow task delays the rest.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Concurrent, so register can add while a run iterates; registering the same instance twice
     * keeps one entry.
     */
    private Set<Runnable> runnables = ConcurrentHashMap.newKeySet();

    private static ScheduledTaskRegistry instance = new ScheduledTaskRegistry();

    public static ScheduledTaskRegistry getInstance() { return instance; }

    private ScheduledTaskRegistry() {
        scheduler.scheduleAtFixedRate(() -> {
            LOGGER.info("Running scheduled tasks");
            runnables.stream().forEach(r -> {
                ExecutorUtil.executeSilently(() -> r.run());
            });
        }, 10L, 3600L, TimeUnit.SECONDS);
    }

    /**
     * Add a runnable to be invoked at steady rate
     * @param runnable
     */
    public void register(Runnable runnable) {
        runnables.add(runnable);
    }
}
