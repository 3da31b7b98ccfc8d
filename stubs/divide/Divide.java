/*
 * Stand-in for the Divide voice-activity detection and noise-reduction library (not to be had
 * here); Sbm's stand-in runs the same logic. A frame is speech when its mean absolute level is
 * over a threshold. The start is detected after a few speech frames in a row, the end after about
 * half a second without speech following the start. Noise reduction is a plain noise gate: a frame
 * under the threshold comes out silent.
 */
package divide;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Divide {
	private static final int THRESHOLD = 500;
	private static final int START_FRAMES = 3;
	private static final int END_FRAMES = 25;

	private final Map<String, String> mParameters = new HashMap<>();
	private short[] mNoiseReduced = null;
	private int mSpeechFrames = 0;
	private int mSilentFrames = 0;
	private boolean mStartDetected = false;
	private boolean mEndDetected = false;

	public void setStringParameter(String key, String value) {
		mParameters.put(key, value);
	}

	/** Fails when this file or the model file (PKF:GMMPath) can't be read. */
	public void loadParameterFile(String path) throws IOException {
		for (String file : new String[] { mParameters.get("PKF:GMMPath"), path }) {
			if (file == null || !new File(file).canRead()) {
				throw new IOException("cannot read " + file);
			}
		}
	}

	public void detect(short[] frame) {
		long level = 0;
		for (short sample : frame) {
			level += Math.abs(sample);
		}
		boolean speech = level > (long) THRESHOLD * frame.length;
		mNoiseReduced = speech ? frame.clone() : new short[frame.length];
		if (!mStartDetected) {
			mSpeechFrames = speech ? mSpeechFrames + 1 : 0;
			mStartDetected = mSpeechFrames >= START_FRAMES;
		} else if (!mEndDetected) {
			mSilentFrames = speech ? 0 : mSilentFrames + 1;
			mEndDetected = mSilentFrames >= END_FRAMES;
		}
	}

	public boolean isStartDetected() {
		return mStartDetected;
	}

	public boolean isEndDetected() {
		return mEndDetected;
	}

	public short[] getNoiseReductionAudioData() {
		return mNoiseReduced;
	}

	public void close() {
	}
}
