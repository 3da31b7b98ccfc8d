/*
 * Stand-in for the speech codec library (not to be had here): its error type.
 */
package speechrec.audio.codec;

public class EncoderException extends Exception {
	private static final long serialVersionUID = 1L;

	public EncoderException(String message) {
		super(message);
	}
}
