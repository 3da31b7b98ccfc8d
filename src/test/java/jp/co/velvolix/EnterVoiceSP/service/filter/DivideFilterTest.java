/*
 * Tests DivideFilter's voice detection, margins and noise reduction by feeding it 320-sample
 * frames. With each start or end event the test records how many frames had been output at that
 * moment. The expected counts follow from the shown divide.Divide and sbm.Sbm code. There a frame
 * is speech when its mean absolute sample is over 500, the start is found on the third speech
 * frame in a row, and the end on the 25th silent frame after it.
 */
package jp.co.velvolix.EnterVoiceSP.service.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DivideFilterTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private final List<Object> mOut = new ArrayList<>();
	private final List<String> mEvents = new ArrayList<>();

	/**
	 * One empty temporary file serves for both paths; the shown Divide and Sbm code only checks
	 * that its files can be read.
	 */
	private DivideFilter start(boolean vad, boolean noiseReduction, int startMargin, int endMargin) throws Exception {
		File file = mFolder.newFile();
		DivideFilter filter = new DivideFilter(file.getPath(), file.getPath(), vad, noiseReduction);
		filter.setMargin(startMargin, endMargin);
		filter.setVadFilterListener(new DivideFilter.OnEndDetectListener() {
			public void onDetectVoiceStart() {
				// Recording mOut.size() places each event in the output stream: "start@0" means
				// the start came before any frame was sent.
				mEvents.add("start@" + mOut.size());
			}

			public void onDetectVoiceEnd() {
				mEvents.add("end@" + mOut.size());
			}
		});
		filter.setFilterListener(mOut::add);
		filter.start();
		return filter;
	}

	/** 5 silent frames, 5 speech frames, then 30 silent ones. */
	private void feed(DivideFilter filter) {
		for (int i = 0; i < 40; i++) {
			short[] frame = new short[320];
			// Frames 5–9 are at 8000, far over the speech threshold; all the others are silent.
			Arrays.fill(frame, (short) (i >= 5 && i < 10 ? 8000 : 0));
			filter.add(frame);
		}
	}

	@Test
	public void marginsKeepFramesBeforeTheStartAndSendFramesAfterTheEnd() throws Exception {
		feed(start(true, false, 2, 3));
		// start found at the third speech frame, with the two frames before it
		// 2 + 3 speech frames + 25 silent ones to the end + 3 frames of margin
		assertEquals(Arrays.asList("start@0", "end@33"), mEvents);
		// Nothing is sent after the end event: the 33 frames counted before it are the whole
		// output.
		assertEquals(33, mOut.size());
	}

	@Test
	public void withoutMarginsTheEndIsAtOnce() throws Exception {
		feed(start(true, false, 0, 0));
		// With no margins, output runs from frame 7 (the start) through frame 34, the 25th silent
		// frame after the last speech frame 9. That is 28 frames, and the end event follows the
		// last of them.
		assertEquals(Arrays.asList("start@0", "end@28"), mEvents);
		assertEquals(28, mOut.size());
	}

	@Test
	public void noiseReductionAloneSendsEveryFrameGated() throws Exception {
		DivideFilter filter = start(false, true, 0, 0);
		short[] speech = new short[320];
		Arrays.fill(speech, (short) 8000);
		short[] noise = new short[320];
		Arrays.fill(noise, (short) 100);
		filter.add(speech);
		filter.add(noise);
		// Noise reduction without detection sends every frame with no events: the 8000-level frame
		// unchanged, and the 100-level one, under the 500 threshold, zeroed.
		assertArrayEquals(speech, (short[]) mOut.get(0));
		assertArrayEquals(new short[320], (short[]) mOut.get(1));
		assertEquals(0, mEvents.size());
	}
}
