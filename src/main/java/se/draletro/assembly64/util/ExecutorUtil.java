/*
 * Static helpers that run NonReturningTask and ReturningTask lambdas with a bounded number of
 * attempts, either on the calling thread or on the executor returned by Support.getExecutor,
 * optionally after a sleep or handed on to the JavaFX application thread. Depending on the method,
 * a failure is rethrown, logged, wrapped in a RuntimeException or dropped. The retries argument
 * counts total attempts, so 1 means a single try and a value of 0 or less runs nothing.
 */
package se.draletro.assembly64.util;

import java.lang.reflect.Method;

import javafx.application.Platform;

import org.glassfish.jersey.internal.util.Producer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.NonReturningTask;
import se.draletro.assembly64.model.ReturningTask;

public class ExecutorUtil {

    private final static int defaultRetries = 3;
    private static Logger LOGGER = LoggerFactory.getLogger(ExecutorUtil.class);

    public static <T> T executeWithRetry(ReturningTask<T> t) throws Exception {
        return executeWithRetry(t, defaultRetries);
    }

    public static <T> T executeWithRetry(ReturningTask<T> t, int retries) throws Exception {
        return executeWithRetry(t, null, retries);
    }

    /**
     * Tries up to retries times, printing each failure's stack trace and rethrowing the last one;
     * with retries 3, two failures and then a success return the third result. With retries of 0
     * or less the loop never runs and null is returned.
     */
    public static <T> T executeWithRetry(ReturningTask<T> t, Exception[] onExceptions, int retries) throws Exception {

        int cnt = 0;
        T result = null;
        while (cnt < retries) {
            try {
                result = t.execute();
                break;
            }
            catch (Exception e) {
                e.printStackTrace();
                cnt ++;
                if (cnt >= retries) {
                    throw e;
                }
            }
        }

        return result;

    }

    /**
     * Gives a single attempt despite the name; the NonReturningTask overload below uses
     * defaultRetries (3) instead.
     */
    public static <T> void executeAsyncWithRetry(ReturningTask<T> t) {
        executeAsyncWithRetry(t, 1);
    }

    public static void executeAsyncWithRetry(NonReturningTask t) {
        executeAsync(t, defaultRetries);
    }

    public static <T> void executeAsyncWithRetry(ReturningTask<T> t, int retries) {
        Support.getExecutor().execute(() -> {
            try {
                executeWithRetry(t, retries);
            }
            catch (Exception e) {
                LOGGER.error("Exception executing asynctask: {}", e.getMessage());
            }
        });
    }

    /**
     * Evaluates the condition once on the calling thread and runs exactly one of the two branches.
     */
    public static void execute(Producer<Boolean> condition, Runnable ifTrue, Runnable ifFalse) {
        if (condition.call()) {
            ifTrue.run();
        }
        else {
            ifFalse.run();
        }
    }

    /**
     * Sleeps on a pool thread, not the caller; an interrupted sleep is logged and the task still
     * runs, and a task failure is logged after a single attempt.
     */
    public static void executeAsyncWithDelay(NonReturningTask task, long sleep) {
        executeAsync(() -> {
            executeSilently(() -> Thread.sleep(sleep));
            task.execute();
        });
    }

    public static void sleep(long millis) {
        executeSilently(() -> Thread.sleep(millis));
    }

    public static void executeAsyncFxThreadWithDelay(NonReturningTask task) {
        executeAsyncFxThreadWithDelay(task, 200);
    }

    /**
     * The delay is spent on a pool thread so the FX thread is not blocked; the task then goes
     * through Platform.runLater and its exceptions are logged there.
     */
    public static void executeAsyncFxThreadWithDelay(NonReturningTask task, long delay) {
        executeAsync(() -> {
            executeSilently(() -> Thread.sleep(delay));
            Platform.runLater(() -> {
                try {
                    task.execute();
                }
                catch (Exception e) {
                    LOGGER.error("Exception in async task", e);
                }
            });
        });
    }

    public static void executeAsync(NonReturningTask t) {
        executeAsync(t, 1);
    }

    public static void executeAsyncSilent(NonReturningTask t) {
        executeAsyncSilent(t, 1);
    }

    public static <T> void executeAsync(ReturningTask<T> t) {
        executeAsyncWithRetry(t, 1);
    }

    /**
     * Wraps any exception, checked or not, in a RuntimeException with the original as cause.
     */
    public static void executeUnchecked(NonReturningTask t) {
        try {
            t.execute();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Logs at info level with the stack trace and returns normally.
     */
    public static void executeSilently(NonReturningTask t) {
        try {
            t.execute();
        }
        catch (Exception e) {
            LOGGER.info("Exception while running silently {}", e.getMessage(), e);
        }
    }

    public static void executeSuperSilently(NonReturningTask t) {
        try {
            t.execute();
        }
        catch (Exception e) {
        }
    }

    public static void executeAsync(NonReturningTask t, int retries) {
        Support.getExecutor().execute(() -> {
            try {
                executeInternallyWithRetry(t, retries);
            }
            catch (Exception e) {
                LOGGER.error("Exception executing asynctask: {}", e.getMessage());
            }
        });
    }

    /**
     * Behaves like executeAsync apart from the log message text.
     */
    public static void executeAsyncSilent(NonReturningTask t, int retries) {
        Support.getExecutor().execute(() -> {
            try {
                executeInternallyWithRetry(t, retries);
            }
            catch (Exception e) {
                LOGGER.error("Exception occured: {}", e.getMessage());
            }
        });
    }


    public static void executeSyncWithRetry(NonReturningTask t) throws Exception {
        executeInternallyWithRetry(t, 1);
    }

    public static void executeSyncWithRetry(NonReturningTask t, int retries) throws Exception {
        executeInternallyWithRetry(t, retries);
    }

    /**
     * Counts attempts the same way as executeWithRetry but prints nothing on failure; only the
     * last exception propagates.
     */
    private static void executeInternallyWithRetry(NonReturningTask t, int retries) throws Exception {
        int cnt = 0;
        while (cnt < retries) {
            try {
                t.execute();
                break;
            }
            catch (Exception e) {
                cnt++;
                if (cnt >= retries) {
                    throw e;
                }
            }
        }
    }

    public static Object[] noArgs() {
        return new Object[]{};
    }

    public static Class[] noClassArgs() {
        return new Class[]{};
    }

    /**
     * Uses getMethod, so only public no-argument methods, including inherited ones, can be found;
     * lookup or invocation failures are logged rather than thrown.
     */
    public static void invokeMethodNoArgs(Object target, String methodName) {
        executeSilently(() -> {
            Class clazz = target.getClass();
            Method method = clazz.getMethod(methodName, ExecutorUtil.noClassArgs());
            method.invoke(target, ExecutorUtil.noArgs());
        });
    }

    /**
     * Behaves like invokeMethodNoArgs, but any failure is discarded without logging.
     */
    public static void invokeMethodSilentlyNoArgs(Object target, String methodName) {
        ExecutorUtil.executeSuperSilently(() -> {
            Class clazz = target.getClass();
            Method method = clazz.getMethod(methodName, ExecutorUtil.noClassArgs());
            method.invoke(target, ExecutorUtil.noArgs());
        });
    }

}
