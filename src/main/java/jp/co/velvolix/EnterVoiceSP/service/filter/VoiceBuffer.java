/*
 * Chains the appended filters in list order and collects the last filter's output in a bounded
 * queue that consumers drain with get(). add feeds raw audio to the first filter, and each
 * filter's output goes to the next filter's add and finally to onFilterOutput. This runs on the
 * thread that called add, while it holds the mBuffer lock, unless a filter hands the work to
 * another thread. Each instance is single-use. Filter errors and overflow go to the
 * OnVoiceBufferErrorListener.
 */
package jp.co.velvolix.EnterVoiceSP.service.filter;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * {@link VoiceFilter}を用いて処理したデータを内部バッファに蓄積する。
 * 内部バッファから正しい順番でデータ取得したい場合、フィルタ処理の並列化を避けるべき。
 * ※全データを取得完了していないバッファからデータを取り出すことは可能。
 */
public class VoiceBuffer implements FilterListener, VoiceFilter.OnErrorListener {
	private static final String TAG = "VoiceBuffer";

	private static final int MAX_BUFFER_SIZE = 500;

	private static final int STATE_INITIALIZED = 1;
	private static final int STATE_BUFFERING = 2;
	private static final int STATE_STOPPING = 3;
	private static final int STATE_STOPPED = 4;
	
	private final LinkedList<Object> mBuffer = new LinkedList<Object>();

	private volatile int mDataCount = 0;

	private ArrayList<VoiceFilter> mFilterList = new ArrayList<VoiceFilter>(10);

	private int mState = STATE_INITIALIZED;
	
	private OnVoiceBufferErrorListener mListener = null;

	/**
	 * 処理フィルタを連結する。
	 * 
	 * @throws NullPointerException フィルタに<code>null</code>が指定された場合に送出する
	 * @throws IllegalArgumentException 
	 * 				同じフィルタが既に連結されている場合に送出する。
	 * 				連結したフィルタのループを作らないようにするため
	 */
	public void appendFilter(VoiceFilter filter) {
		if (filter == null) {
			throw new NullPointerException();
		}
		
		// contains uses equals, so the same instance cannot be appended twice.
		if (mFilterList.contains(filter)) {
			throw new IllegalArgumentException();
		}
		
		mFilterList.add(filter);
	}

	/**
	 * バッファ処理を開始する。
	 * 
	 * @throws VoiceFilterException フィルタの初期化・開始に失敗した場合に送出される
	 * @throws IllegalStateException 既にバッファ処理を開始している場合に投げられる
	 */
	public void start() throws VoiceFilterException {
		if (mState != STATE_INITIALIZED) {
			throw new IllegalStateException();
		}

		if (!mFilterList.isEmpty()) {
			for (int i = 0; i < mFilterList.size(); i++) {
				VoiceFilter filter = mFilterList.get(i);
				try {
					filter.start();
				} catch (VoiceFilterException e) {
					// 開始処理で例外発生した場合は、
					// 既に開始されたフィルタを停止して再スローする

					for (int j = 0; j < i; j++) {
						// Only filters 0 to i-1 were started, so only they are force-stopped.
						mFilterList.get(j).stop(true);
					}
					// From here on, start throws and get returns null without waiting.
					mState = STATE_STOPPED;

					throw e;
				}
				filter.setOnErrorListener(this);

				// 各フィルタの出力を次のフィルタに渡すようにする
				if (i < mFilterList.size() - 1) {
					VoiceFilter nextFilter = mFilterList.get(i + 1);
					filter.setFilterListener(nextFilter);
				} else {
					filter.setFilterListener(this);
				}
			}
		}

		// BUFFERING is set only after every filter is started and linked, so add cannot feed a
		// partly built chain.
		mState = STATE_BUFFERING;
	}

	/**
	 * バッファ処理および、{@link #appendFilter(VoiceFilter)}により
	 * 設定されたフィルタを停止する。
	 * 
	 * @param stopForce バッファ処理を強制停止する場合は<code>true</code>、それ以外は<code>false</code>
	 */
	public void stop(boolean stopForce) {
		// Only one caller moves BUFFERING to STOPPING. Concurrent or repeated calls return here.
		// The lock is add's, so filters are stopped only after an add in progress has finished,
		// and no later add reaches them.
		synchronized (mBuffer) {
			if (mState != STATE_BUFFERING) {
				return;
			}
			mState = STATE_STOPPING;
		}

		// 停止処理は一度だけ実行される
		for (int i = 0; i < mFilterList.size(); i++) {
			VoiceFilter filter = mFilterList.get(i);
			// Filters are stopped in list order. Output flushed by a normal stop of an earlier
			// filter therefore still reaches the later filters, which are still running, and the
			// buffer, which accepts data while STOPPING.
			filter.stop(stopForce);
			// Detaching after the stop keeps any later output of the stopped filter away from the
			// next one.
			filter.setFilterListener(null);
		}
		
		mState = STATE_STOPPED;

		Log.d(TAG, "stopped. total buffered count: " + mDataCount);

		// get()で待機しているスレッドを起こす
		synchronized (mBuffer) {
			// A forced stop discards undelivered data, while a normal stop leaves it for get to
			// drain. notify wakes a single waiting get.
			if (stopForce) {
				mBuffer.clear();
			}
			mBuffer.notify();
		}
	}

	/**
	 * バッファ処理中エラー通知を受け取るリスナーを設定する。
	 * 
	 * @param listener {@link OnVoiceBufferErrorListener}
	 */
	public void setOnVoiceBufferErrorListener(OnVoiceBufferErrorListener listener) {
		mListener = listener;
	}
	
	/**
	 * データを追加する。appendFilter()によりフィルタが設定されていれば、
	 * フィルタ処理を適用したデータが内部バッファに追加される。
	 * 
	 * @param audioData 追加する音声データ
	 */
	public void add(short[] audioData) {
		synchronized (mBuffer) {
			if (mState != STATE_BUFFERING) {
				return;
			}

			if (mFilterList.isEmpty()) {
				addData(audioData);
			} else {
				mFilterList.get(0).add(audioData);
			}
		}
	}
	
	/**
	 * {@link VoiceFilter}によるフィルタ処理が出力されたことを通知するコールバック。
	 * フィルタ処理後のデータを内部バッファに追加する。
	 */
	@Override
	public void onFilterOutput(Object data) {
		addData(data);
	}

	/**
	 * 内部バッファの先頭要素を返す。
	 * 
	 * @return 内部バッファの先頭要素。バッファにデータがない場合は
	 * データが入るまで待機し、
	 * 処理停止された場合は<code>null</code>が返される。
	 */
	public Object get() {
		Object retObject = null;
		synchronized (mBuffer) {
			try {
				// Loops so that a wakeup with nothing queued waits again. After stop, queued items
				// are still returned until the buffer is empty, and then null. An interrupt also
				// yields null.
				while (mState != STATE_STOPPED && mBuffer.isEmpty()) {
						mBuffer.wait();
				}
				if (!mBuffer.isEmpty()) {
					retObject = mBuffer.poll();
				}
			} catch (InterruptedException e) {
				Log.w(TAG, "get(): interrupted");
			}
		}
		return retObject;
	}
	
	private void addData(Object data) {
		synchronized (mBuffer) {
			// The size is checked before the state. With 500 items queued, each further item is
			// dropped and the error listener is called once for each dropped item.
			if (mBuffer.size() >= MAX_BUFFER_SIZE) {
				OnVoiceBufferErrorListener listener = mListener;
				if (listener != null) {
					listener.onVoiceBufferError(new VoiceFilterException("音声データのバッファが最大値を超えました", null));
				}
				// 本当は例外を投げたほうが良いが、データが蓄積できなくなる恐れがあるので、進行できる状態にする
				return;
			}

			// Data is still accepted while STOPPING, so output flushed during stop is kept.
			if (mState != STATE_BUFFERING && mState != STATE_STOPPING) {
				return;
			}

			mBuffer.add(data);
			mDataCount++;
			mBuffer.notify();
		}
	}
	
	@Override
	public void onVoiceFilterError(VoiceFilterException e) {
		OnVoiceBufferErrorListener listener = mListener;
		if (listener == null) {
			return;
		}
		listener.onVoiceBufferError(e);
	}

	/**
	 * データのバッファ処理中に発生するエラーを通知するリスナー。
	 */
	public interface OnVoiceBufferErrorListener {
		public void onVoiceBufferError(VoiceFilterException e);
	}
}
