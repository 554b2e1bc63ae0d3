/*
 * Functional interface that accepts or rejects a text value.
 */
package se.draletro.assembly64;

@FunctionalInterface
public interface Validation {
    boolean validate(String text);
}
