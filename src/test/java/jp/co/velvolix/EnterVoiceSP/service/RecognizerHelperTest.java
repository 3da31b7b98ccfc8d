/*
 * Drives RecognizerHelper directly against the StandInServer from ServiceTestCase. Each listener
 * callback is recorded as a string in a blocking queue, so the test can wait for the next event
 * with a timeout or assert that none arrives. The sequence shows that abort() is silent before
 * start() and reports onFinishRecognition while sending. It also shows that a helper needs a new
 * prepare() before start() sends again.
 */
package jp.co.velvolix.EnterVoiceSP.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.velvolix.EnterVoiceSP.service.filter.VoiceBuffer;

import org.junit.Test;

import speechrec.client.Nbest;

public class RecognizerHelperTest extends ServiceTestCase {

	@Test
	public void abortReportsFinishOnlyWhileSending() throws Exception {
		RecognitionParameter parameter = new RecognitionParameter();
		parameter.setHost("127.0.0.1");
		// closedPort() makes the first prepare() fail to connect.
		parameter.setPort(closedPort());
		parameter.doAuthentication(false);
		final BlockingQueue<String> events = new LinkedBlockingQueue<>();
		RecognizerHelper helper = new RecognizerHelper();
		helper.setRecognizerHelperListener(new RecognizerHelper.RecognizerHelperListener() {
			public void onPrepared(Exception e) {
				events.add("prepared " + e);
			}

			public void onFinishPushSpeech() {
				events.add("pushed");
			}

			public void onRecognitionResult(Nbest result) {
				events.add("result");
			}

			public void onSentenceEnd() {
				events.add("sentence end");
			}

			public void onFinishRecognition() {
				events.add("finished");
			}

			public void onRecognizerError(Exception e) {
				events.add("error " + e);
			}
		});
		// nothing to abort before a connection
		helper.abort();

		// a failed preparation leaves the helper ready to prepare again
		helper.prepare(parameter);
		String failed = events.poll(5, TimeUnit.SECONDS);
		// The string begins with the exception's toString, so the exception class is what is
		// checked.
		assertTrue(failed, failed.startsWith("prepared speechrec.client.SpeechRecException"));
		parameter.setPort(mServer.getPort());
		helper.prepare(parameter);
		assertEquals("prepared null", events.poll(5, TimeUnit.SECONDS));
		helper.abort();
		assertNull(events.poll(200, TimeUnit.MILLISECONDS));

		VoiceBuffer buffer = new VoiceBuffer();
		buffer.start();
		// One 320-sample chunk of silence, which is 20 ms at 16 kHz.
		buffer.add(new short[320]);
		helper.start(buffer);
		helper.abort();
		assertEquals("finished", events.poll(5, TimeUnit.SECONDS));
		buffer.stop(true);
		// onFinishPushSpeech arrives only once the buffer is stopped, after the finish event
		// caused by the abort.
		assertEquals("pushed", events.poll(5, TimeUnit.SECONDS));

		// start() without a new preparation sends nothing
		helper.start(buffer);
		assertNull(events.poll(200, TimeUnit.MILLISECONDS));
		helper.destroy();
	}
}
