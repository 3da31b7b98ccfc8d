/*
 * Checked exception for filter failures, carrying a message and the underlying cause.
 */
package jp.co.velvolix.EnterVoiceSP.service.filter;

public class VoiceFilterException extends Exception {
	private static final long serialVersionUID = 8326760272755628444L;

	public VoiceFilterException(String detailMessage, Throwable e) {
		super(detailMessage, e);
	}
}
