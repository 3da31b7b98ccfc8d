/*
 * Feeds each short[] frame to an Sbm detector and relies on Sbm's callbacks to this object for
 * everything else. Audio handed back through onDetectAudioData is this filter's output, and start
 * and end points are forwarded to the OnVrVadDetectListener. onStart creates and opens the
 * detector and registers this object as its listener. onStop marks the filter finished and closes
 * the detector. mState records the last event, but onInput only checks for the finished state.
 */
package jp.co.velvolix.EnterVoiceSP.service.filter;

import android.util.Log;

import jp.co.velvolix.EnterVoiceSP.service.recorder.RecorderThread;

import sbm.Sbm;

/**
 * SbmライブラリのWrapperクラス。
 */
public class SbmFilter extends VoiceFilter implements Sbm.OnSbmDetectListener {
	private static final String TAG = "SbmFilter";

	/** SBM起動時を示す定数値 */
	private static final int STATE_SBM_STARTED = 1;

	/** SBM音声開始条件が満たされた時の定数値 */
	private static final int STATE_SBM_START_DETECTED = 2;

	/** SBM音声終了条件が満たされた時の定数値 */
	private static final int STATE_SBM_END_DETECTED = 3;

	/** 終了状態(入力を受け付けなくなった状態)を示す定数 */
	private static final int STATE_SBM_FINISHED = 4;

	/** 各状態を保持する変数 */
	private int mState = 0;

	/** SBM */
	private Sbm mSbm;

	/** VAD用モデルファイル */
	private String mVadModel;
	
	/** 雑音除去を行うかどうかを保持するフラグ */
	private boolean mDoNoiseReduction = false;

	/** SBM動作モード */
	private int mSbmMode = 0;

	private OnVrVadDetectListener mListener = null;

	/**
	 * コンストラクタ。指定された条件で区間検出を行うフィルタを生成する。
	 * 
	 * @param modelPath 利用するモデルファイルのパス
	 * @param doNoiseReduction 雑音除去を行う場合は<code>true</code>、行わない場合は<code>false</code>
	 * @param sbmMode SBMモード
	 */
	public SbmFilter(String modelPath, boolean doNoiseReduction, int sbmMode) {
		// The mode is validated at construction rather than when Sbm is created in onStart.
		if (sbmMode < 0 || sbmMode > 3) {
			throw new IllegalArgumentException("SBMモードの値(" + sbmMode + ")が無効です");
		}

		mVadModel = modelPath;
		mDoNoiseReduction = doNoiseReduction;
		mSbmMode = sbmMode;
	}

	/**
	 * 音声区間イベントを受け取るリスナーを設定する。
	 * 
	 * @param listener {@link OnVrVadDetectListener}
	 */
	public void setSbmFilterListener(OnVrVadDetectListener listener) {
		mListener = listener;
	}

	@Override
	protected void onStart() throws VoiceFilterException {
		Log.d(TAG, "onStart()");

		try {
			// The frame size given to Sbm is the recorder's samples per read. Besides Exception,
			// ExceptionInInitializerError and NoClassDefFoundError are caught, so a library that
			// fails to load or is absent surfaces as a VoiceFilterException.
			mSbm = Sbm.createInstance(mVadModel, mSbmMode, mDoNoiseReduction, RecorderThread.SAMPLES_PER_READ);
			mSbm.open();
			mSbm.setOnSbmDetectListener(this);
			mState = STATE_SBM_STARTED;
		} catch (ExceptionInInitializerError e) {
			Log.d(TAG, "catch ExceptionInInitializerError!!");
			mSbm = null;
			throw new VoiceFilterException("SBMライブラリのロードに失敗しました", e);
		} catch (NoClassDefFoundError e) {
			/* ライブラリが見つからなかった時の処理 */
			Log.d(TAG, "catch NoClassDefFoundError!!");
			mSbm = null;
			throw new VoiceFilterException("SBMライブラリが存在しません", e);
		} catch (Exception e) {
			Log.d(TAG, String.valueOf(e.getMessage()));
			mSbm = null;
			throw new VoiceFilterException("SBMの初期化に失敗しました", e);
		}
	}

	@Override
	protected void onStop(boolean stopForce) {
		Log.d(TAG, "onStop()");

		// Set before close so that onInput skips detect for any frame that still reaches it.
		mState = STATE_SBM_FINISHED;

		mSbm.close();
	}

	@Override
	protected void onInput(Object input) {
		short[] audioData = (short[]) input;
		
		// 終了状態ならば返る
		if (mState == STATE_SBM_FINISHED) { return; }
		/* 取得した音声データをSBMライブラリに渡す */
		try {
			mSbm.detect(audioData);
		} catch (Exception e) {
			notifyError(new VoiceFilterException("区間検出でエラーが発生しました", e));
			return;
		}
	}

	/**
	 * 音声開始点に到達した場合。
	 * {@link OnVrVadDetectListener#onDetectVoiceStart()}が呼ばれる。
	 */
	@Override
	public void onDetectStartPoint() {
		Log.d(TAG, "onDetectStartPoint()");

		mState = STATE_SBM_START_DETECTED;

		// Called without a null check, so setSbmFilterListener must be called before a start point
		// can be detected.
		mListener.onDetectVoiceStart();
	}

	/**
	 * 音声終点に到達した場合。
	 */
	@Override
	public void onDetectEndPoint(int endPosition) {
		Log.d(TAG, "onDetectEndPoint() " + endPosition);

		mState = STATE_SBM_END_DETECTED;

		mListener.onDetectVoiceEnd();
	}

	@Override
	public void onDetectAudioData(short[] audioData) {
		// The only place this filter produces output; onInput never calls notifyOutput itself.
		notifyOutput(audioData);
	}

	/**
	 * {@link SbmFilter}で発生するイベントの通知を受け取るリスナー。
	 */
	public interface OnVrVadDetectListener {
		/**
		 * 区間先頭が検出された際に呼び出される。
		 */
		public void onDetectVoiceStart();

		/**
		 * 区間終端が検出された際に呼び出される。
		 */
		public void onDetectVoiceEnd();
	}
}
