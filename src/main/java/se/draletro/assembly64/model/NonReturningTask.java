package se.draletro.assembly64.model;

/**
 * Task with no return value.
 *
 */
@FunctionalInterface
public interface NonReturningTask {
    /**
     * Executes a task without return value
     *
     * @throws Exception Any thrown exception
     */
    void execute() throws Exception;
}
