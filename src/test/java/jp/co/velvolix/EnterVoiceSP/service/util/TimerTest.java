/*
 * Tests that Timer.stop() reports whether the callback already fired, and that a timer stopped in
 * time never fires. It also checks that a delay of 0 never fires and that a start while a timer is
 * pending is ignored.
 */
package jp.co.velvolix.EnterVoiceSP.service.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TimerTest {

	@Test
	public void stopTellsWhetherTheTimerExpired() throws Exception {
		Timer timer = new Timer();
		CountDownLatch fired = new CountDownLatch(1);
		timer.start(50, fired::countDown);
		assertTrue(fired.await(2, TimeUnit.SECONDS));
		// Returns true because the 50 ms callback has already run.
		assertTrue(timer.stop());

		List<String> late = new CopyOnWriteArrayList<>();
		timer.start(100, () -> late.add("fired"));
		// Returns false because the timer is stopped well before its 100 ms, and the callback must
		// never run after that.
		assertFalse(timer.stop());
		Thread.sleep(200);
		assertTrue(late.isEmpty());
		assertFalse(timer.stop());
	}

	@Test
	public void zeroNeverFiresAndASecondStartIsIgnored() throws Exception {
		List<String> fired = new CopyOnWriteArrayList<>();
		Timer timer = new Timer();
		// A zero start must not count as pending either, since the 100 ms start below is accepted.
		timer.start(0, () -> fired.add("zero"));
		Thread.sleep(100);
		assertTrue(fired.isEmpty());

		timer.start(100, () -> fired.add("first"));
		timer.start(10, () -> fired.add("second"));
		Thread.sleep(300);
		// Had the second start replaced the first, its 10 ms callback would have fired instead.
		assertEquals(1, fired.size());
		assertEquals("first", fired.get(0));
	}
}
