/*
 * Helpers that classify a JAX-RS response by its status and read the error body from a failed
 * response.
 */
package se.draletro.assembly64.util;

import jakarta.ws.rs.core.Response;

import se.draletro.assembly64.model.ErrorMessage;

public class HttpUtil {

  public static boolean isErrorResponse(Response response) {
    return !isOkResponse(response);
  }


  /**
   * Only status 200 counts as OK, so 201 or 204 are treated as errors.
   */
  public static boolean isOkResponse(Response response) {
    return response.getStatus() == 200;
  }

  /**
   * Always closes the response. If the body cannot be read as ErrorMessage, it returns a fallback
   * with code 500, path "/unknown" and the current time.
   */
  public static ErrorMessage getErrorMessage(Response response) {
    try {
      return response.readEntity(ErrorMessage.class);
    } catch (Exception e) {
      return ErrorMessage.newBuilder()
          .errorCode(500)
          .path("/unknown")
          .timestamp(System.currentTimeMillis())
          .build();
    } finally {
      response.close();
    }
  }

}
