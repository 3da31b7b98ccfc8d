/*
 * Passes each short[] frame to a Divide detector and, if noise reduction is on, replaces the frame
 * with the detector's noise-reduced data. Without VAD every frame is output as is. With VAD, a
 * state machine holds frames back until a start is detected, then outputs the most recent
 * start-margin frames and everything after. After the end is detected it outputs the end-margin
 * count of further frames and finishes, after which input is ignored. With VAD on,
 * OnEndDetectListener must be set, because it is called without a null check.
 */
package jp.co.velvolix.EnterVoiceSP.service.filter;

import android.util.Log;

import divide.Divide;

import java.util.LinkedList;

public class DivideFilter extends VoiceFilter {
	private static final String TAG = DivideFilter.class.getSimpleName();

	/** スタートマージン検出中(バッファ処理中)を示す定数 */
	private static final int STATE_BUFFERING_FOR_START = 1;
	/** 音声開始終点検出済み(検出フラグがtrueの状態)を示す定数 */
	private static final int STATE_START_DETECTED = 2;
	/** エンドマージン検出中(バッファ処理中)を示す定数 */
	private static final int STATE_BUFFERING_FOR_END_MARGIN = 3;
	/** 終了状態(入力を受け付けなくなった状態)を示す定数 */
	private static final int STATE_FINISHED = 4;

	private final LinkedList<short[]> mBuffer = new LinkedList<short[]>();

	private int mState;

	private Divide mDivide;

	private String mVadInfo;

	private String mVadModel;

	/** VADを行うかどうかを保持するフラグ */
	private boolean mDoVad = false;

	/** 雑音除去を行うかどうかを保持するフラグ */
	private boolean mDoNoiseReduction = false;

	/** 始点検出前に保持する最大フレーム数 */
	private int mMaxStartMargin = 0;

	/** 終点検出後に出力する残りフレーム数 */
	private int mRemainingEndMargin = 0;

	private OnEndDetectListener mListener = null;

	/**
	 * コンストラクタ。区間検出に設定ファイルとモデルファイルを指定する。
	 * <p>
	 * 区間検出と雑音除去のどちらか一方のみを実行することはできるが、
	 * <code>doVad</code>と<code>doNoiseReduction</code>の両方に<code>false</code>を設定することはできない。
	 * 
	 * @param vadInfo 区間検出に利用する設定ファイルのパス
	 * @param modelPath 区間検出に利用するモデルファイルのパス
	 * @param doVad 区間検出を行う場合は<code>true</code>、行わない場合は<code>false</code>
	 * @param doNoiseReduction 雑音除去を行う場合は<code>true</code>、行わない場合は<code>false</code>
	 * @exception IllegalArgumentException <code>doVad</code>と<code>doNoiseReduction</code>の両方がfalseだった場合に送出される
	 */
	public DivideFilter(String vadInfo, String modelPath, boolean doVad, boolean doNoiseReduction) {
		if (!doVad && !doNoiseReduction) {
			throw new IllegalArgumentException("区間検出と雑音除去の両方が無効となっています");
		}
		mVadInfo = vadInfo;
		mVadModel = modelPath;
		mDoVad = doVad;
		mDoNoiseReduction = doNoiseReduction;
	}

	/**
	 * 音声区間の始点・終点に対して余裕を持った分の
	 * フレーム数を設定する。
	 * @param startMargin 
	 *        始点検出前の音声区間の余白フレーム数
	 * @param endMargin
	 *        終点検出後の音声区間の余白フレーム数
	 */
	public void setMargin(int startMargin, int endMargin) {
		// Call before input arrives. The end margin is a countdown used up by the end-margin
		// state, not a stored setting.
		if (startMargin < 0 || endMargin < 0) {
			throw new IllegalArgumentException();
		}
		mMaxStartMargin = startMargin;
		mRemainingEndMargin = endMargin;
	}

	/**
	 * 区間検出イベントが発生した際に通知を受け取るリスナーを設定する。
	 * <p>
	 * 簡略化のため、検出したフレーム位置などの情報は通知しない。
	 * 必要に応じて適切なリスナーに変更すること。
	 * 
	 * @param listener {@link OnEndDetectListener}
	 */
	public void setVadFilterListener(OnEndDetectListener listener) {
		mListener = listener;
	}

	@Override
	protected void onStart() throws VoiceFilterException {
		Log.d(TAG, "VadFilter start");

		mState = STATE_BUFFERING_FOR_START;

		// Divideの初期化
		mDivide = new Divide();
		// On failure the detector is closed and cleared before throwing. The base class then never
		// enters the filtering state, so onStop, which closes mDivide, is not called.
		try {
			mDivide.setStringParameter("PKF:GMMPath", mVadModel);
			mDivide.loadParameterFile(mVadInfo);
		} catch (Exception e) {
			Log.d(TAG, String.valueOf(e.getMessage()));
			mDivide.close();
			mDivide = null;
			throw new VoiceFilterException("区間検出設定ファイルの読み込みに失敗しました", e);
		}
	}

	@Override
	protected void onStop(boolean stopForce) {
		Log.d(TAG, "VadFilter stop");
		mDivide.close();
	}

	@Override
	protected void onInput(Object input) {
		short[] audioData = (short[]) input;

		// 終了状態ならば返る
		if (mState == STATE_FINISHED) { return; }

		Log.d(TAG, "length: " + audioData.length);

		try {
			mDivide.detect(audioData);
		} catch (Exception e) {
			Log.d(TAG, String.valueOf(e.getMessage()));
			notifyError(new VoiceFilterException("区間検出でエラーが発生しました", e));
			return;
		}

		// A null noise-reduction result drops this frame with no output and no error.
		if (mDoNoiseReduction) {
			audioData = mDivide.getNoiseReductionAudioData();
			if (audioData == null) {
				Log.d(TAG, "null data");
				// FIXME: エラーにするかどうか
				return;
			}
		}

		// 区間検出しない場合(＝VADによる状態遷移なし)はそのまま出力
		if (!mDoVad) {
			notifyOutput(audioData);
			return;
		}

		int state;
		switch (mState) {
		case STATE_BUFFERING_FOR_START:
			state = onBufferingForStart(audioData);
			break;
		case STATE_START_DETECTED:
			// 終点検出の結果にかかわらず区間内のデータは出力する
			notifyOutput(audioData);
			// The end-point frame has already been output above. With an end margin of zero, the
			// filter finishes here without any trailing frames.
			if (mDivide.isEndDetected()) {
				if (mRemainingEndMargin == 0) {
					// マージン不要の場合は
					// エンドマージン検出中(バッファ処理中)状態にならない
					mListener.onDetectVoiceEnd();
					state = STATE_FINISHED;
				} else {
					state = STATE_BUFFERING_FOR_END_MARGIN;
				}
			} else {
				state = STATE_START_DETECTED;
			}
			break;
		// Only the end-margin state reaches here, because the finished state returned earlier.
		// With an end margin of 2, the two frames after the end-point frame are output. The second
		// brings the count to zero, which finishes and reports the end.
		default:
			// BUFFERING_FOR_END_MARGIN
			notifyOutput(audioData);
			mRemainingEndMargin--;
			if (mRemainingEndMargin == 0) {
				state = STATE_FINISHED;
				mListener.onDetectVoiceEnd();
			} else {
				state = STATE_BUFFERING_FOR_END_MARGIN;
			}
			break;
		}

		// ステート更新
		mState = state;
	}

	/**
	 * Example with a start margin of 3: frames f1 to f5 arrive without a start, leaving f3, f4 and
	 * f5 buffered. If a start is detected at f6, f3 to f6 are output in order. A start and end
	 * detected on the same frame jump straight to the end-margin or finished state.
	 */
	private int onBufferingForStart(short[] audioData) {
		// スタートマージン検出中。区間検出開始を検出したかどうかで状態遷移する
		if (mDivide.isStartDetected()) {
			// 次の状態を保持する
			int state = STATE_START_DETECTED;
			// 開始を通知
			mListener.onDetectVoiceStart();
			// バッファ内データがあれば出力
			while (!mBuffer.isEmpty()) {
				notifyOutput(mBuffer.poll());
			}
			// 先頭フレームおよび、区間内データを出力する
			notifyOutput(audioData);

			// 終点検出していれば全データ取得。
			if (mDivide.isEndDetected()) {
				if (mRemainingEndMargin == 0) {
					mListener.onDetectVoiceEnd();
					state = STATE_FINISHED;
				} else {
					state = STATE_BUFFERING_FOR_END_MARGIN;
				}
			}
			return state;
		}

		// スタートフラグが立っていないならバッファする。
		mBuffer.add(audioData);
		// Keeps only the newest frames. With a start margin of 0 the frame just added is removed
		// again.
		while (mBuffer.size() > mMaxStartMargin) {
			// スタートマージンを超えた検出データは捨てる
			mBuffer.remove();
		}
		
		return STATE_BUFFERING_FOR_START;
	}

	/**
	 * 音声の開始・終了を検出した際に呼び出されるイベントの通知リスナー。
	 */
	public interface OnEndDetectListener {
		/**
		 * 区間先頭が検出された際に呼び出される。
		 */
		public void onDetectVoiceStart();
		/**
		 * 区間終端が検出された際に呼び出される。
		 * エンドマージンも処理し終えた後に呼び出される。
		 */
		public void onDetectVoiceEnd();
	}
}
