/*
 * Tests VoiceBuffer, which runs each added sample chunk through its appended filters in order and
 * queues the result for get(). It checks what plain and forced stops do to queued data, that stop
 * waits for an add already under way, and the 500-entry limit with its error report. Only the
 * waiting test uses extra threads, to race add against stop.
 */
package jp.co.velvolix.EnterVoiceSP.service.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceBufferTest {

	/** Adds its tag to what passes, to show the order of the chain. */
	static class TagFilter extends VoiceFilter {
		private final String mTag;

		TagFilter(String tag) {
			mTag = tag;
		}

		protected void onStart() {
		}

		protected void onStop(boolean force) {
		}

		protected void onInput(Object input) {
			// Non-String input, such as the short[] given to the buffer, counts as empty, so a
			// chain of a then b turns each chunk into "ab".
			notifyOutput((input instanceof String ? input : "") + mTag);
		}
	}

	@Test
	public void filtersRunInOrderAndPlainStopKeepsData() throws Exception {
		VoiceBuffer buffer = new VoiceBuffer();
		buffer.appendFilter(new TagFilter("a"));
		buffer.appendFilter(new TagFilter("b"));
		buffer.start();
		buffer.add(new short[1]);
		// The chain's output must be ready for get() as soon as add returns.
		assertEquals("ab", buffer.get());
		buffer.add(new short[1]);
		// The second result is still queued when the plain stop comes and must survive it.
		buffer.stop(false);
		// Adding after stop must neither throw nor queue anything, so only one "ab" remains.
		buffer.add(new short[1]);
		assertEquals("ab", buffer.get());
		assertNull(buffer.get());
	}

	@Test
	public void stopWaitsForAnAddInProgress() throws Exception {
		final List<String> events = new CopyOnWriteArrayList<>();
		final CountDownLatch inside = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		VoiceBuffer buffer = new VoiceBuffer();
		buffer.appendFilter(new VoiceFilter() {
			protected void onStart() {
			}

			protected void onStop(boolean force) {
				events.add("stop");
			}

			protected void onInput(Object input) {
				inside.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					return;
				}
				events.add("input");
			}
		});
		buffer.start();
		Thread recorder = new Thread(() -> buffer.add(new short[1]));
		recorder.start();
		// Waits until add is blocked inside the filter, so the stop below is issued while an add
		// is in progress.
		inside.await();
		Thread control = new Thread(() -> buffer.stop(true));
		control.start();
		// Gives a stop that did not wait time to run onStop before the input finishes, which would
		// put "stop" first.
		Thread.sleep(100);
		release.countDown();
		recorder.join();
		control.join();
		// The stop, though forced, must wait for the add in progress before stopping the filter.
		assertEquals(Arrays.asList("input", "stop"), events);
	}

	@Test
	public void forcedStopDropsData() throws Exception {
		VoiceBuffer buffer = new VoiceBuffer();
		buffer.start();
		buffer.add(new short[1]);
		buffer.stop(true);
		assertNull(buffer.get());
	}

	@Test
	public void overTheLimitIsDroppedAndReported() throws Exception {
		List<VoiceFilterException> errors = new ArrayList<>();
		VoiceBuffer buffer = new VoiceBuffer();
		buffer.setOnVoiceBufferErrorListener(errors::add);
		buffer.start();
		// 501 adds against a limit of 500: only the last is refused, and it is reported as one
		// error.
		for (int i = 0; i < 501; i++) {
			buffer.add(new short[] { (short) i });
		}
		assertEquals(1, errors.size());
		assertEquals("音声データのバッファが最大値を超えました", errors.get(0).getMessage());
		buffer.stop(false);
		// The first 500 chunks are kept in the order added; the refused one is gone.
		for (int i = 0; i < 500; i++) {
			assertEquals(i, ((short[]) buffer.get())[0]);
		}
		assertNull(buffer.get());

		// no error listener: the data is dropped all the same
		VoiceBuffer unheard = new VoiceBuffer();
		// Without an error listener, going over the limit must not throw.
		unheard.start();
		for (int i = 0; i < 501; i++) {
			unheard.add(new short[1]);
		}
	}
}
