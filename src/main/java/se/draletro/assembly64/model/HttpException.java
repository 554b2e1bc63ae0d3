/*
 * A checked exception that carries the ErrorMessage describing a failed HTTP call. It sets no
 * exception message of its own.
 */
package se.draletro.assembly64.model;

public class HttpException extends Exception {

    /**
     * A fixed serialVersionUID keeps serialized forms compatible, since Exception is Serializable.
     */
    private static final long serialVersionUID = 6045537353489840885L;

    private ErrorMessage errorMessage;

    public HttpException(ErrorMessage errorMessage) {
        this.errorMessage = errorMessage;
    }

    public ErrorMessage getErrorMessage() {
        return errorMessage;
    }
}
