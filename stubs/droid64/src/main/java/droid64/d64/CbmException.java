// Local replacement for the droid64 library's API used by the program: error of an image operation.
package droid64.d64;

public class CbmException extends Exception {

	private static final long serialVersionUID = 1L;

	public CbmException(String message) {
		super(message);
	}
}
