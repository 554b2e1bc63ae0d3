/*
 * Work that returns a value and may throw any checked exception.
 */
package se.draletro.assembly64.model;

@FunctionalInterface
public interface ReturningTask<T> {

  public T execute() throws Exception;
  
}
