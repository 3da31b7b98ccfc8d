/*
 * Encodes each short[] frame into one byte[] with an Encoder chosen by codec name. The encoder is
 * opened in onStart and closed in onStop.
 */
package jp.co.velvolix.EnterVoiceSP.service.filter;

import android.util.Log;

import speechrec.audio.codec.Encoder;
import speechrec.audio.codec.EncoderException;

/**
 * EncoderライブラリのWrapperクラス。
 */
public class EncoderFilter extends VoiceFilter {
	private static final String TAG ="EncoderFilter";
	
	private final Encoder mEncoder;

	/**
	 * コンストラクタ。エンコードの形式を指定する。
	 * 
	 * @param codec エンコードの形式
	 */
	public EncoderFilter(String codec) {
		mEncoder = Encoder.createEncoder(codec);
	}

	@Override
	protected void onStart() throws VoiceFilterException {

		try {
			mEncoder.open();
		} catch (EncoderException e) {
			throw new VoiceFilterException("エンコーダの初期化に失敗しました", e);
		}
		Log.d(TAG, "EncoderFilter start");
	}

	@Override
	protected void onInput(Object input) {
		short[] rawData = (short[]) input;
		byte[] encodedData = null;
		try {
			// On an encoding failure nothing is output and the error is reported, after which the
			// base class drops all further input.
			encodedData = mEncoder.encode(rawData);
		} catch (EncoderException e) {
			notifyError(new VoiceFilterException("エンコード処理でエラーが発生しました", e));
			return;
		}
		notifyOutput(encodedData);
	}

	@Override
	protected void onStop(boolean isForce) {
		mEncoder.close();
		Log.d(TAG, "EncoderFilter stop");
	}
}
