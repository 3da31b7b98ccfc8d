/*
 * Moves the work of a wrapped VoiceFilter onto a worker thread: onInput only queues the item and
 * returns, and FilterThread passes items in arrival order to the wrapped filter's add. The thread
 * is the wrapped filter's output and error listener, so whatever that filter produces during add
 * is forwarded from the worker thread through notifyOutput and notifyError. Stopping ends the
 * thread first and then stops the wrapped filter.
 */
package jp.co.velvolix.EnterVoiceSP.service.filter;

import android.util.Log;

import java.util.LinkedList;

/**
 * 時間の掛かるVoiceFilterをラップして非同期で処理を行うVoiceFilter。
 */
public final class AsyncVoiceFilter extends VoiceFilter {
	private static final String TAG = "AsyncVoiceFilter";

	private final VoiceFilter mFilter;

	private final LinkedList<Object> mDataBuffer = new LinkedList<Object>();

	private FilterThread mFilterThread;

	/**
	 * コンストラクタ。時間の掛かる処理を行う{@link VoiceFilter}を指定する。
	 * 
	 * @param filter 時間の掛かる処理を行う{@link VoiceFilter}
	 */
	public AsyncVoiceFilter(VoiceFilter filter) {
		mFilter = filter;
	}

	@Override
	protected void onStart() throws VoiceFilterException {
		mFilter.start();

		mFilterThread = new FilterThread();
		mFilter.setFilterListener(mFilterThread);
		mFilter.setOnErrorListener(mFilterThread);
		mFilterThread.start();
	}

	@Override
	protected void onStop(boolean stopForce) {
		mFilterThread.stopFilterThread(stopForce);

		mFilter.stop(stopForce);
	}

	@Override
	protected void onInput(Object input) {
		synchronized (mDataBuffer) {
			mDataBuffer.add(input);
			mDataBuffer.notify();
		}

		// TODO: バッファのサイズが多くなりすぎないか?
	}

	private class FilterThread extends Thread implements FilterListener, VoiceFilter.OnErrorListener {
		private volatile boolean mStopForce = false;
		private volatile boolean mStop = false;

		@Override
		public void run() {
			// A forced stop ends the loop at the next check and leaves queued items unprocessed. A
			// normal stop breaks out only when the buffer is found empty, so queued items are
			// drained first.
			while (!mStopForce) {
				boolean get = false;
				Object data = null;
				synchronized (mDataBuffer) {
					if (mDataBuffer.isEmpty()) {
						if (mStop) {
							break;
						}
						try {
							mDataBuffer.wait();
						} catch (InterruptedException e) {
							Log.w(TAG, "interrupted");
							break;
						}
						// 停止要求でnotifyされた場合はバッファが空のままなので、
						// データが取得可能な場合のみ取得する
						if (!mDataBuffer.isEmpty()) {
							data = mDataBuffer.poll();
							get = true;
						}
					} else {
						data = mDataBuffer.poll();
						get = true;
					}
				}

				// Called outside the lock so that a slow add does not block onInput.
				if (get) {
					mFilter.add(data);
				}
			}
		}

		public void stopFilterThread(boolean stopForce) {
			synchronized (mDataBuffer) {
				if (mStop) {
					Log.d(TAG, "stopFilterThread(): already stopped");
					return;
				}
				mStop = true;
				mStopForce = stopForce;
				mDataBuffer.notify();
			}
			
			// The stopping thread waits for the worker to finish, unless it is the worker itself,
			// which cannot join itself.
			if (currentThread() != this) {
				try {
					this.join();
				} catch (InterruptedException e) {
					Log.w(TAG, "stopFilterThread(): interrupted");
				}
			}
		}

		@Override
		public void onVoiceFilterError(VoiceFilterException e) {
			notifyError(e);
		}

		@Override
		public void onFilterOutput(Object data) {
			notifyOutput(data);
		}
	}
}
