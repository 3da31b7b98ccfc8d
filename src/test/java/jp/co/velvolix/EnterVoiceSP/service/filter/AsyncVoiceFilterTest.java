/*
 * Tests the once-only start and stop rules of VoiceFilter, and how AsyncVoiceFilter runs a slow
 * filter. The test thread adds inputs, the wrapped SlowFilter spends 20 ms on each, and output and
 * errors reach listeners that fill concurrent lists. startAsync sets the output listener before
 * start, and each test stops the filter before asserting, so a plain stop has had its chance to
 * finish the queued work.
 */
package jp.co.velvolix.EnterVoiceSP.service.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncVoiceFilterTest {
	/**
	 * A concurrent list, since the wrapper may call the output listener from a thread other than
	 * the test's while the test reads the list.
	 */
	private final List<Object> mOut = new CopyOnWriteArrayList<>();

	/** Passes its input on after 20 ms, or fails on "bad". */
	static class SlowFilter extends VoiceFilter {
		protected void onStart() {
		}

		protected void onStop(boolean force) {
		}

		/**
		 * At 20 ms per item, five items take about 100 ms, so a stop just after adding still finds
		 * work queued; an interrupt during the sleep ends the call with neither output nor error.
		 */
		protected void onInput(Object input) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			if ("bad".equals(input)) {
				notifyError(new VoiceFilterException("bad", null));
			} else {
				notifyOutput(input);
			}
		}
	}

	private AsyncVoiceFilter startAsync() throws VoiceFilterException {
		AsyncVoiceFilter filter = new AsyncVoiceFilter(new SlowFilter());
		filter.setFilterListener(mOut::add);
		filter.start();
		return filter;
	}

	@Test
	public void filterStartsAndStopsOnce() throws Exception {
		VoiceFilter filter = new SlowFilter();
		// Adding before start must throw, while a stop before start must not.
		assertThrows(IllegalStateException.class, () -> filter.add("x"));
		filter.stop(false);
		filter.start();
		assertThrows(IllegalStateException.class, filter::start);
		filter.stop(false);
		// After a stop the filter can neither take input nor be started again.
		assertThrows(IllegalStateException.class, () -> filter.add("x"));
		assertThrows(IllegalStateException.class, filter::start);
	}

	@Test
	public void plainStopDrainsTheQueueAndForcedStopLeavesIt() throws Exception {
		AsyncVoiceFilter filter = startAsync();
		for (int i = 0; i < 5; i++) {
			filter.add(i);
		}
		// A plain stop must return only after all five items were passed on, in the order they
		// were added.
		filter.stop(false);
		assertEquals(Arrays.asList(0, 1, 2, 3, 4), mOut);

		mOut.clear();
		filter = startAsync();
		for (int i = 0; i < 5; i++) {
			filter.add(i);
		}
		// With about 100 ms of work just queued, a forced stop must leave some items unprocessed.
		filter.stop(true);
		assertTrue(mOut.size() < 5);
	}

	@Test
	public void errorIsPassedOnAndLaterInputDropped() throws Exception {
		List<VoiceFilterException> errors = new CopyOnWriteArrayList<>();
		AsyncVoiceFilter filter = startAsync();
		// Though set after start, the error listener must still receive the error.
		filter.setOnErrorListener(errors::add);
		filter.add("bad");
		// Queued behind the failing item, this one must be dropped rather than passed on, so no
		// output arrives at all.
		filter.add("good");
		filter.stop(false);
		assertEquals(1, errors.size());
		assertTrue(mOut.isEmpty());
	}
}
