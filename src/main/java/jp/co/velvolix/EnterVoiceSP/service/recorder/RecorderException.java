/*
 * Checked exception, carrying only a message, for recorder start, read and stop failures.
 */
package jp.co.velvolix.EnterVoiceSP.service.recorder;

/**
 * VoiceRecorderが出力する例外。
 *
 */
public class RecorderException extends Exception {

    private static final long serialVersionUID = -1744114793281469757L;

    public RecorderException(String message) {
        super(message);
    }
}
