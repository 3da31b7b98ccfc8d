package jp.co.velvolix.EnterVoiceSP.service.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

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
		assertEquals("ab", buffer.get());
		buffer.add(new short[1]);
		buffer.stop(false);
		buffer.add(new short[1]);
		assertEquals("ab", buffer.get());
		assertNull(buffer.get());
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
		for (int i = 0; i < 501; i++) {
			buffer.add(new short[] { (short) i });
		}
		assertEquals(1, errors.size());
		assertEquals("音声データのバッファが最大値を超えました", errors.get(0).getMessage());
		buffer.stop(false);
		for (int i = 0; i < 500; i++) {
			assertEquals(i, ((short[]) buffer.get())[0]);
		}
		assertNull(buffer.get());
	}
}
