/*
 * Checked exception with no fields beyond its serial version; callers recognise it by type alone.
 */
package se.draletro.assembly64.model;

public class SpecifyFileIdException extends Exception {
    private static final long serialVersionUID = -2493844500206524423L;
}
