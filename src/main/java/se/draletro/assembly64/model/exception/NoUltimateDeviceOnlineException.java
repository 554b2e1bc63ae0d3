/*
 * Unchecked exception with no fields or constructors of its own, so its message is null.
 */
package se.draletro.assembly64.model.exception;

public class NoUltimateDeviceOnlineException extends RuntimeException {
}
