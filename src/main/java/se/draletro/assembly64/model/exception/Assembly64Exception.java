/*
 * Unchecked exception carrying an ErrorCode, an optional wrapped exception and an optional
 * message, kept in its own fields rather than passed up to RuntimeException.
 */
package se.draletro.assembly64.model.exception;

public class Assembly64Exception extends RuntimeException {

  private ErrorCode errorCode;
  private Exception exception;
  private String message;

  public Assembly64Exception(ErrorCode errorCode, Exception exception, String message) {
    this.errorCode = errorCode;
    this.exception = exception;
    this.message = message;
  }

  /**
   * Code-only form leaves both the wrapped exception and the message null.
   */
  public Assembly64Exception(ErrorCode errorCode) {
    this(errorCode, null, null);
  }

  public Assembly64Exception(ErrorCode errorCode, String message) {
    this(errorCode, null, message);
  }

  public Assembly64Exception(ErrorCode errorCode, Exception e) {
    this(errorCode, e, null);
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  public Exception getException() {
    return exception;
  }

  /**
   * Returns this class's own message field, so getMessage is null whenever no message was passed
   * in.
   */
  @Override
  public String getMessage() {
    return message;
  }
}
