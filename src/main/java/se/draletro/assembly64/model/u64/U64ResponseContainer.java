/*
 * Bundles the parsed reply, the raw JAX-RS Response and the raw JSON body of one device call.
 * Callers can then check success from the HTTP status and the reply's error list together.
 */
package se.draletro.assembly64.model.u64;

import jakarta.ws.rs.core.Response;

public class U64ResponseContainer<T extends U64Response> {
    private T u64Response;
	private Response response;
    private String jsonBody;

    public U64ResponseContainer() {

    }

    public U64ResponseContainer(T u64Response, Response response, String jsonBody) {
        this.u64Response = u64Response;
        this.response = response;
        this.jsonBody = jsonBody;
    }

    /**
     * An empty container has every field null, so isRequestSuccessful is false and hasErrors is
     * true.
     */
    public static U64ResponseContainer ofError() {
        U64ResponseContainer errorContainer = new U64ResponseContainer();
        return errorContainer;
    }
    public static U64ResponseContainer error() {
        return U64ResponseContainer.ofError();
    }

    public T getU64Response() {
        return u64Response;
    }


    public String getJsonBody() { return jsonBody; }

    public Response getResponse() {
		return response;
	}
    
    public boolean isRequestSuccessful() {
        return response != null && response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL); 
    }

    /**
     * True for a status outside 2xx, a missing parsed body, or a body whose error array is not
     * empty.
     */
    public boolean hasErrors() {
        return !isRequestSuccessful() || 
               u64Response == null || 
               u64Response != null && u64Response.getErrors().length > 0;
    }

    public boolean noErrors() {
        return !hasErrors();
    }
}
