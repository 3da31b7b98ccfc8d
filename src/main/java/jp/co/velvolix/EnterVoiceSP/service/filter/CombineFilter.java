/*
 * Gathers successive short[] or byte[] inputs into one little-endian byte array and outputs it
 * after every twelfth input. A non-forced stop also outputs any partial group.
 */
package jp.co.velvolix.EnterVoiceSP.service.filter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class CombineFilter extends VoiceFilter {
	private static final String TAG = CombineFilter.class.getSimpleName();

	private static final int MAX_COMBINE_COUNT = 12;

	/**
	 * Holds 7680 bytes. The inputs gathered between two outputs must fit, because ByteBuffer.put
	 * throws BufferOverflowException beyond the capacity.
	 */
	private final ByteBuffer mOutputBuffer = ByteBuffer.allocate(3840 * 2);

	private final ShortBuffer mShortBuffer;

	private int mInputCount = 0;

	private int mBufferPosition = 0;

	/**
	 * コンストラクタ。
	 */
	public CombineFilter() {
		// 入力を12個ずつまとめて出力する
		mOutputBuffer.order(ByteOrder.LITTLE_ENDIAN);
		mShortBuffer = mOutputBuffer.asShortBuffer();
	}

	@Override
	protected void onStart() throws VoiceFilterException {
	}

	@Override
	protected void onStop(boolean stopForce) {
		if (!stopForce && mInputCount > 0) {
			notifyOutput(createOutput());
		}
	}

	@Override
	protected void onInput(Object input) {
		if (input instanceof short[]) {
			short[] data = (short[]) input;
			mShortBuffer.put(data);
			// Writing through the short view does not move mOutputBuffer's position, so the byte
			// count is kept separately: 320 shorts add 640.
			mBufferPosition += data.length * 2;
		} else {
			byte[] data = (byte[]) input;
			mOutputBuffer.put(data);
			mBufferPosition += data.length;
		}

		mInputCount++;
		if (mInputCount == MAX_COMBINE_COUNT) {
			notifyOutput(createOutput());
			mInputCount = 0;
		}
	}

	private byte[] createOutput() {
		byte[] output = new byte[mBufferPosition];
		mOutputBuffer.position(0);
		mOutputBuffer.get(output);
		mOutputBuffer.rewind();
		mShortBuffer.rewind();
		mBufferPosition = 0;
		return output;
	}
}
