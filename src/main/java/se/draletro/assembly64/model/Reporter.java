/*
 * Callback that receives one message string and can be written as a lambda.
 */
package se.draletro.assembly64.model;

@FunctionalInterface
public interface Reporter {

  public void report(String m);

}
