/*
 * Tests RecorderThread, which runs a VoiceRecorder away from the caller's thread. It starts the
 * recorder and passes each chunk read to the listener until the listener returns false. Then it
 * stops the recorder and reports the end, with any error, through onFinishRecording. FakeRecorder
 * fails on command and notes whether onStop ran, and Listener counts chunks and releases a latch
 * that record() waits on. The tests also check that a running thread refuses a second start and
 * that stop blocks until the end has been reported.
 */
package jp.co.velvolix.EnterVoiceSP.service.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecorderThreadTest {

	/** Gives silent chunks, or fails where it is told to. */
	static class FakeRecorder extends VoiceRecorder {
		final RecorderException mStartError;
		final RecorderException mReadError;
		/**
		 * Volatile because the thread that stops the recorder writes it and the test thread reads
		 * it.
		 */
		volatile boolean mStopped = false;

		FakeRecorder(RecorderException startError, RecorderException readError) {
			mStartError = startError;
			mReadError = readError;
		}

		protected void onStart() throws RecorderException {
			if (mStartError != null) {
				throw mStartError;
			}
		}

		protected int onRead(short[] buffer) throws RecorderException {
			if (mReadError != null) {
				throw mReadError;
			}
			// Reports a full chunk without writing to it, so the samples are whatever the buffer
			// already held.
			return buffer.length;
		}

		protected void onStop() {
			mStopped = true;
		}
	}

	/** Keeps recording for the given number of chunks. */
	static class Listener implements RecorderThread.OnRecordVoiceListener {
		final CountDownLatch mFinished = new CountDownLatch(1);
		final AtomicInteger mChunks = new AtomicInteger();
		final int mKeep;
		volatile RecorderException mError;

		Listener(int keep) {
			mKeep = keep;
		}

		public boolean onRecordVoice(short[] shorts) {
			// Returns false on the mKeep-th chunk: with 3, chunks 1 and 2 return true and chunk 3
			// ends the recording, so exactly 3 are counted.
			return mChunks.incrementAndGet() < mKeep;
		}

		public void onFinishRecording(RecorderException error) {
			mError = error;
			mFinished.countDown();
		}
	}

	private static Listener record(FakeRecorder recorder, int keep) throws InterruptedException {
		RecorderThread thread = new RecorderThread();
		Listener listener = new Listener(keep);
		thread.setOnRecordVoiceListener(listener);
		thread.start(recorder);
		// Fails the test instead of hanging if the end is never reported.
		assertTrue(listener.mFinished.await(5, TimeUnit.SECONDS));
		return listener;
	}

	@Test
	public void listenerEndsTheRecordingAndTheRecorderIsStopped() throws Exception {
		FakeRecorder recorder = new FakeRecorder(null, null);
		Listener listener = record(recorder, 3);
		assertNull(listener.mError);
		assertEquals(3, listener.mChunks.get());
		assertTrue(recorder.mStopped);
	}

	@Test
	public void startAndReadErrorsReachTheListener() throws Exception {
		RecorderException error = new RecorderException("start");
		FakeRecorder recorder = new FakeRecorder(error, null);
		assertSame(error, record(recorder, 3).mError);
		// A recorder that failed to start must not be stopped.
		assertFalse(recorder.mStopped);

		error = new RecorderException("read");
		recorder = new FakeRecorder(null, error);
		assertSame(error, record(recorder, 3).mError);
		// A read failure must still stop the recorder that was started.
		assertTrue(recorder.mStopped);
	}

	@Test
	public void secondStartIsRefusedAndStopWaitsForTheEnd() throws Exception {
		RecorderThread thread = new RecorderThread();
		// Never ends on its own, so only stop() ends this recording.
		Listener listener = new Listener(Integer.MAX_VALUE);
		thread.setOnRecordVoiceListener(listener);
		FakeRecorder recorder = new FakeRecorder(null, null);
		thread.start(recorder);
		assertThrows(IllegalStateException.class, () -> thread.start(new FakeRecorder(null, null)));
		// Waits until chunks are flowing, so stop meets a running loop.
		while (listener.mChunks.get() < 3) {
			Thread.sleep(1);
		}
		thread.stop();
		assertTrue(recorder.mStopped);
		// By the time stop returns, the recorder must be stopped and the end reported with no
		// error.
		assertEquals(0, listener.mFinished.getCount());
		assertNull(listener.mError);

		// a stop right after the start, before the thread runs, still ends the recording
		Listener second = new Listener(Integer.MAX_VALUE);
		// The same RecorderThread must accept a new start after a stop.
		thread.setOnRecordVoiceListener(second);
		Thread stopper = new Thread(() -> {
			thread.start(new FakeRecorder(null, null));
			thread.stop();
		});
		stopper.start();
		// If stop hung waiting for a recording thread that had not yet run, the stopper would
		// still be alive after 2 s.
		stopper.join(2000);
		assertFalse(stopper.isAlive());
	}
}
