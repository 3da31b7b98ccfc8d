/*
 * Stand-in for the SBM voice-activity detection library (not to be had here). It runs the Divide
 * stand-in's logic and reports through OnSbmDetectListener: the start, the frames from the start
 * up to the end (noise-gated when noise reduction is on), then the end.
 */
package sbm;

import divide.Divide;

import java.io.File;
import java.io.IOException;

public class Sbm {
	private final String mModelPath;
	private final boolean mNoiseReduction;
	private Divide mDivide;
	private OnSbmDetectListener mListener;
	private int mPosition = 0;

	private Sbm(String modelPath, boolean noiseReduction) {
		mModelPath = modelPath;
		mNoiseReduction = noiseReduction;
	}

	public static Sbm createInstance(String modelPath, int mode, boolean noiseReduction, int frameSize) {
		return new Sbm(modelPath, noiseReduction);
	}

	/** Fails when the model file can't be read. */
	public void open() throws IOException {
		if (mModelPath == null || !new File(mModelPath).canRead()) {
			throw new IOException("cannot read " + mModelPath);
		}
		mDivide = new Divide();
	}

	public void setOnSbmDetectListener(OnSbmDetectListener listener) {
		mListener = listener;
	}

	public void detect(short[] frame) {
		if (mDivide.isEndDetected()) {
			return;
		}
		boolean started = mDivide.isStartDetected();
		mDivide.detect(frame);
		mPosition += frame.length;
		if (!mDivide.isStartDetected()) {
			return;
		}
		if (!started) {
			mListener.onDetectStartPoint();
		}
		mListener.onDetectAudioData(mNoiseReduction ? mDivide.getNoiseReductionAudioData() : frame);
		if (mDivide.isEndDetected()) {
			mListener.onDetectEndPoint(mPosition);
		}
	}

	public void close() {
	}

	public interface OnSbmDetectListener {
		void onDetectStartPoint();

		void onDetectAudioData(short[] audioData);

		void onDetectEndPoint(int endPosition);
	}
}
