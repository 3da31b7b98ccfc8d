/*
 * Base class for the pipeline stages. start, stop and add wrap the subclass hooks onStart, onStop
 * and onInput in a one-way lifecycle of initialized, filtering and stopped. Output goes
 * synchronously to the single FilterListener, and because onFilterOutput calls add, one filter can
 * be another's listener. The first notifyError latches mErrorOccurred, after which add silently
 * drops input.
 */
package jp.co.velvolix.EnterVoiceSP.service.filter;

import android.util.Log;

public abstract class VoiceFilter implements FilterListener {
	private static final String TAG = "VoiceFilter";
	
	private static final int STATE_INITIALIZED = 1;
	private static final int STATE_FILTERING = 2;
	private static final int STATE_STOPPED = 3;
	
	private FilterListener mFilterListener;

	private OnErrorListener mErrorListener;

	private int mState = STATE_INITIALIZED;

	// エラーが発生したら以降の入力は処理しない
	private volatile boolean mErrorOccurred = false;
	
	/**
	 * フィルタを開始する。
	 * このメソッドが成功した場合、バッファ処理の準備は整っているものとする。
	 * 
	 * @throws VoiceFilterException フィルタの初期化・開始に失敗した場合に送出される
	 * @throws IllegalStateException フィルタを開始済みの場合に送出される
	 */
	public void start() throws VoiceFilterException {
		if (mState != STATE_INITIALIZED) {
			throw new IllegalStateException();
		}
		// If onStart throws, the state stays INITIALIZED, so stop skips onStop and start may be
		// called again.
		onStart();
		mState = STATE_FILTERING;
	}

	/**
	 * バッファ処理を停止する。
	 * 既存のバッファをクリアするかどうかは、子クラスの実装に依存する。
	 * 
	 * @param stopForce バッファ処理を強制停止する場合は<code>true</code>、それ以外は<code>false</code>
	 */
	public void stop(boolean stopForce) {
		// Only a started filter runs onStop, and only once; any other call returns quietly.
		if (mState != STATE_FILTERING) {
			return;
		}
		onStop(stopForce);
		mState = STATE_STOPPED;
	}

	/**
	 * このフィルタの出力を受け取るリスナーを設定する。
	 * 
	 * @param listener {@link FilterListener}
	 */
	public void setFilterListener(FilterListener listener) {
		mFilterListener = listener;
	}

	/**
	 * このフィルタでエラーが発生した際に通知を受け取るリスナーを設定する。
	 * 
	 * @param listener {@link OnErrorListener}
	 */
	public void setOnErrorListener(OnErrorListener listener) {
		mErrorListener = listener;
	}

	/**
	 * 入力されたデータをフィルタ処理に渡す。
	 * フィルタの開始前やフィルタを停止している間は例外を送出する。
	 * 
	 * @param input フィルタ処理するデータ
	 * @throws IllegalStateException フィルタが開始されていない場合や既に停止済みの場合に送出される
	 */
	public void add(Object input) {
		if (mState != STATE_FILTERING) {
			throw new IllegalStateException();
		}
		if (mErrorOccurred) { return; }

		onInput(input);
	}
	
	/**
	 * 連結したフィルタの出力を受け取るコールバック。
	 * 自分のフィルタ処理を適用して、その出力をリスナーに送る。
	 */
	@Override
	public void onFilterOutput(Object data) {
		add(data);
	}

	protected abstract void onStart() throws VoiceFilterException;
	
	protected abstract void onStop(boolean forceStop);
	
	/**
	 * 子クラスが{@link #add(Object)}の処理内容を実装する。
	 * 
	 * @param input フィルタ処理するデータ
	 */
	protected abstract void onInput(Object input);

	/**
	 * このフィルタの出力を通知する。該当するリスナーが存在しない場合は
	 * 単に出力を無視する。
	 * 
	 * @param data {@link FilterListener}へ渡されるデータ
	 */
	protected final void notifyOutput(Object data) {
		// Read once into a local so that a concurrent setFilterListener(null) cannot cause a
		// NullPointerException between the check and the call.
		FilterListener listener = mFilterListener;
		if (listener != null) {
			listener.onFilterOutput(data);
		}
	}
	
	protected final void notifyError(VoiceFilterException e) {
		// Set before the listener runs, so input arriving during or after error handling is
		// dropped even when no error listener is set.
		mErrorOccurred = true;

		OnErrorListener listener = mErrorListener;
		if (listener != null) {
			listener.onVoiceFilterError(e);
		} else {
			Log.w(TAG, "OnErrorListener not set");
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// A filter still filtering when it is garbage-collected is stopped forcibly; in any
			// other state stop does nothing.
			stop(true);
		} finally {
			super.finalize();
		}
	}

	/**
	 * フィルタ処理中に発生するエラーを通知するリスナー。
	 */
	public interface OnErrorListener {
		/**
		 * フィルタ処理中にエラーが発生した時のコールバック。
		 * 
		 * @param e フィルタ処理中に発生した例外
		 */
		public void onVoiceFilterError(VoiceFilterException e);
	}
}
