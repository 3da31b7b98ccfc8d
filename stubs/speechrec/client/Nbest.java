/*
 * Stand-in for the recognition server's client library (not to be had here): the hypotheses of
 * one result, as the server sent them.
 */
package speechrec.client;

import java.util.List;

public class Nbest {
	private final List<String> mHypotheses;

	Nbest(List<String> hypotheses) {
		mHypotheses = hypotheses;
	}

	@Override
	public String toString() {
		return String.join("\n", mHypotheses);
	}
}
