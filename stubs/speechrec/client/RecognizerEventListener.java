/*
 * Stand-in for the recognition server's client library (not to be had here): what a Recognizer
 * hands on from the server.
 */
package speechrec.client;

public interface RecognizerEventListener {
	void handleSentenceEnd();

	void handleEndPoint(double time, Nbest result);

	void handleCompleted();

	void handleError(SpeechRecException e);
}
