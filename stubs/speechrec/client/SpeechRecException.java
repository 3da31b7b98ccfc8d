/*
 * Stand-in for the recognition server's client library (not to be had here): its error type.
 */
package speechrec.client;

public class SpeechRecException extends Exception {
	private static final long serialVersionUID = 1L;

	public SpeechRecException(String message) {
		super(message);
	}

	public SpeechRecException(String message, Throwable cause) {
		super(message, cause);
	}
}
