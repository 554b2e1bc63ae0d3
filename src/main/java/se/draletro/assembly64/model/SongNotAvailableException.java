/*
 * Checked exception with no message or extra state; only its type carries meaning.
 */
package se.draletro.assembly64.model;

public class SongNotAvailableException extends Exception {

    private static final long serialVersionUID = -8775446957078899363L;

}
