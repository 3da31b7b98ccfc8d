/*
 * Stand-in for the recognition server's client library (not to be had here): how speech is sent.
 */
package speechrec.client;

public enum SpeechEncodeMode {
	NONE_SPECIFY
}
