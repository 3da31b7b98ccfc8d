/*
 * Checks SpeechRecController's run state, using files from fileParams(). A second start while
 * running throws, a start after an error is allowed, and after destroy() nothing more is reported
 * and start throws. The listener pushes each onFinish into a queue and, for errors, blocks on a
 * latch, so that a later error is still queued when destroy() runs.
 */
package jp.co.velvolix.EnterVoiceSP.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.Bundle;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import speechrec.client.Nbest;

public class SpeechRecControllerTest extends ServiceTestCase {

	@Test
	public void startsOnlyWhenStoppedAndNeverAfterDestroy() throws Exception {
		final BlockingQueue<String> finishes = new LinkedBlockingQueue<>();
		final CountDownLatch held = new CountDownLatch(1);
		SpeechRecController controller = new SpeechRecController();
		controller.setSpeechRecListener(new SpeechRecController.SpeechRecListener() {
			public void onResult(Nbest result) {
			}

			public void onRecord(short[] samples) {
			}

			public void onStopRecording() {
			}

			public void onFinish(Exception e) {
				finishes.add(e == null ? "normal end" : e.getMessage());
				try {
					// an error holds the event thread until the test lets it go
					if (e != null) {
						held.await();
					}
				} catch (InterruptedException ex) {
					return;
				}
			}
		});
		// once at a time
		final RecognitionParameter parameter = new RecognitionParameter(fileParams(300, 0));
		controller.start(parameter);
		// The first run is still going, so this start is rejected.
		assertThrows(IllegalStateException.class, () -> controller.start(parameter));
		assertEquals("normal end", finishes.poll(5, TimeUnit.SECONDS));

		Bundle bundle = fileParams(300, 0);
		bundle.putInt(RecognitionParameter.PARAM_SBM_MODE, 4);
		final RecognitionParameter invalid = new RecognitionParameter(bundle);
		controller.start(invalid);
		assertEquals("SBMモードに 0 ～ 3 以外の値が設定されています", finishes.poll(5, TimeUnit.SECONDS));

		// after an error it starts again; an error still queued at destroy is not reported
		controller.start(invalid);
		controller.destroy();
		held.countDown();
		// Releasing held lets the event thread go on, yet no second finish arrives.
		assertNull(finishes.poll(200, TimeUnit.MILLISECONDS));
		assertThrows(IllegalStateException.class, () -> controller.start(parameter));
	}
}
