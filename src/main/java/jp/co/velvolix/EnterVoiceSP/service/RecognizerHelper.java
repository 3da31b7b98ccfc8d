/*
 * Runs one speech-recognition session against a server through a Recognizer. A volatile state
 * value moves STOPPED → PREPARING → PUSHING → WAIT_COMPLETED → STOPPED, with ERROR and TERMINATE
 * as side exits. prepare() starts a PrepareThread that may authenticate over REST, connects
 * directly or through a WebSocket proxy with retries, sends a user-define string and issues
 * recognize; the outcome reaches the listener through onPrepared. start() then runs a SenderThread
 * that drains a VoiceBuffer into pushSpeech, after which completeAsync() arms a timeout and waits
 * for the completion event. Recognizer events arrive on RecognizerEventHandler and are forwarded
 * only in the states that expect them, and destroy() tears everything down on a background thread.
 */
package jp.co.velvolix.EnterVoiceSP.service;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.velvolix.EnterVoiceSP.service.filter.VoiceBuffer;
import jp.co.velvolix.EnterVoiceSP.service.util.Timer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import speechrec.client.Nbest;
import speechrec.client.Recognizer;
import speechrec.client.RecognizerEventListener;
import speechrec.client.SpeechEncodeMode;
import speechrec.client.SpeechRecException;

/**
 * 音声認識サーバとの通信を容易にするためのヘルパークラス。
 * Recognizer の初期化,終了処理や,音声データの送信,認識結果の取得を簡単にする。
 */
public class RecognizerHelper {

	private static final String TAG = RecognizerHelper.class.getSimpleName();

	// Recognizer からのイベントを受け取るハンドラ
	private final RecognizerEventListener mRecognizerEventHandler = new RecognizerEventHandler();

	/**
	 * Created by PrepareThread and kept across sessions while the parameters stay the same, so a
	 * later prepare() can reuse the connection; it is set to null in closeRecognizer under the
	 * helper's monitor.
	 */
	private Recognizer mRecognizer = null;
    /**
     * These fields hold the parameters of the last preparation, and checkForDisconnect compares
     * the next request's parameters against them.
     */
    private String mHost = null;
    private int mPort;
    private String mProxyHost = null;
    private int mProxyPort;
    private int mConnectionTimeout;

    /**
     * Used instead of host and port when the host is empty; setRecognitionParameters fills in the
     * default proxy URI if this is also empty.
     */
    private String mWsProxyUri = null;
    private boolean mDoAuthentication = true;
    private String mAuthenticationUri = null;
    private String mApiKey = null;
    /**
     * The REST authentication response must be a JSON object whose "code" member equals
     * REST_JSON_VALUE exactly, otherwise preparation fails.
     */
    private static final String REST_JSON_KEY = "code";
    private static final String REST_JSON_VALUE = "D01-200-0001";

    /**
     * Recomputed on every preparation: true exactly when the host is null or empty.
     */
    private boolean mUseWsProxy = false;

	// 音声認識サーバへの接続試行間隔(ミリ秒)
	private int mConnectionAttemptInterval = 0;

	// 音声認識サーバへの接続リトライ回数
	private int mConnectionRetryCount = 1;

	/**
	 * Built by createUserDefine; a change in it forces a reconnect, and sendParameter appends a
	 * timestamp to it.
	 */
	private String mUserDefine = null;

	/**
	 * Applied to each newly created Recognizer before it connects.
	 */
	private SpeechEncodeMode mSpeechEncodeMode = SpeechEncodeMode.NONE_SPECIFY;

	/**
	 * Used only by authentication(), which opens and disconnects it within one call.
	 */
	private HttpURLConnection mUrlConnection = null;

	/**
	 * Client of the latest REST authentication, kept so that closeRecognizer can shut down its
	 * connection manager.
	 */
	private DefaultHttpClient mHttpClient = null;

	// 状態遷移について
	// mState は以下の状態のみを取る。
	private static final int RECOGNIZER_STOPPED = 1;
	/**
	 * The values are distinct bits, but mState holds exactly one of them at a time and is compared
	 * with ==.
	 */
	private static final int RECOGNIZER_PREPARING = 2;
	private static final int RECOGNIZER_PUSHING = 4;
	private static final int RECOGNIZER_WAIT_COMPLETED = 8;
	private static final int RECOGNIZER_ERROR = 16;
	private static final int RECOGNIZER_TERMINATE = 256;

	// 状態遷移イベントを以下に示す
	// prepare() => onPrepared() => start() => onFinishPushSpeech() => completeAsync() => onFinishRecognition()

	private RecognizerHelperListener mListener = null;
	private PrepareThread mPrepareThread = null;
	private SenderThread mSenderThread = null;

	private final Timer mCompleteTimer = new Timer();

	/**
	 * Volatile so that lock-free reads (handleSentenceEnd, handlePrepared) see the latest write;
	 * writes go through setState or blocks synchronized on this.
	 */
	private volatile int mState = RECOGNIZER_STOPPED;

	/**
	 * リスナーを登録する。
	 * @param listener RecognizerHelper の各種処理の結果通知を受け取るリスナー
	 */
	public void setRecognizerHelperListener(RecognizerHelperListener listener) {
		// Not synchronized; every notifier copies mListener into a local before the null check, so
		// a concurrent destroy() that clears it cannot cause a null dereference between the check
		// and the call.
		this.mListener = listener;
	}

	/**
	 * 録音の開始前に呼ぶ。音声データ送信の準備として,
	 * 音声認識サーバへの接続・リクエストの発行(Recognizer#connect(),Recognizer#recognize())を行う。
	 * <b>注意：このメソッドは即座に処理を返す。</b>
	 * 準備が終わった場合は
	 * {@link RecognizerHelperListener#onPrepared(Exception e)}
	 * が通知される。
	 * @param parameter 接続設定を含むパラメータ
	 */
	public synchronized void prepare(RecognitionParameter parameter) {
		// Only a STOPPED helper begins preparing; a second call while PREPARING is dropped, so at
		// most one PrepareThread runs per session. setState re-enters the same monitor this method
		// already holds.
		if (!setState(RECOGNIZER_STOPPED, RECOGNIZER_PREPARING)) {
			// 停止状態以外はここにはこない
			Log.d(TAG, "ignore prepare() call");
			return;
		}
		// Kept so destroy() can cancel and join the thread before closing the connection.
		mPrepareThread = new PrepareThread(parameter);
		mPrepareThread.start();
	}

	/**
	 * 音声データの送信を開始する。
	 * 送信スレッドを起動し,Recognizer#pushSpeech()の呼び出しを開始する。
	 * 音声認識サーバとの接続は,{@link #prepare(RecognitionParameter parameter)}で
	 * 準備したものを使う。
	 * @param voiceBuffer 音声データを格納するバッファ。
	 * 格納されたデータは byte[] (エンコード済みの音声データ) または short[] (PCM 音声データ) として送信される。
	 */
	public void start(VoiceBuffer voiceBuffer) {
		// Valid only after a successful prepare: handlePrepared leaves the state at PREPARING on
		// success but returns it to STOPPED on failure, so after onPrepared with an exception this
		// call is ignored.
		if (!setState(RECOGNIZER_PREPARING, RECOGNIZER_PUSHING)) {
			// 準備中以外はここにはこない
			Log.d(TAG, "ignore start() call");
			return;
		}
		// The SenderThread reads mRecognizer itself when it starts; if that is null it exits
		// without any callback.
		mSenderThread = new SenderThread(voiceBuffer);
		mSenderThread.start();
	}

	/**
	 * 現在の認識を中断する。
	 * @throws SpeechRecException Recognizer#abort()で発生した音声認識サーバとの通信で発生したエラー
	 */
	public void abort() throws SpeechRecException {
		Log.d(TAG, "abort");

		// Without a connected Recognizer (before preparation finishes, or after closeRecognizer())
		// there is nothing to abort.
		Recognizer recognizer = mRecognizer;
		// Read once into a local so a concurrent closeRecognizer() nulling the field cannot affect
		// this call.
		if (recognizer == null) {
			return;
		}
		// The abort request is sent in any state, but the state and the onFinishRecognition
		// callback change only when pushing; an abort while waiting for completion sends the
		// request and notifies nobody.
		recognizer.abort();

		if (!setState(RECOGNIZER_PUSHING, RECOGNIZER_STOPPED)) {
			return;
		}

		// ヘルパクラスの使用者に状態遷移を伝える
		RecognizerHelperListener listener = mListener;
		if (listener != null) {
			listener.onFinishRecognition();
		}
	}

	/**
	 * 音声データの送信完了をする。完了時の「タイムアウト」を同時に設定する。
	 * このメソッドは単に「音声送信の完了をサーバに通知」するためのメソッドである。
	 * 音声データを送信した後に必ずこのメソッドを呼ぶこと。
	 * 音声認識終了のタイムアウトタイマーをスタートし,Recognizer#completeAsync()を呼び出す。
	 * このとき,タイムアウトタイマーが終了する前に,音声認識サーバから認識結果・エラー等が
	 * 返ってこない場合は,自動的に{@link #handleRecognizerError(Exception)}を実行する。
	 * @param timeout 音声認識サーバからの完了応答が返ってくるまでのタイムアウトミリ秒
	 * @throws SpeechRecException Recognizer#completeAsync()で発生した音声認識サーバとの通信で発生したエラー
	 */
	public void completeAsync(int timeout) throws SpeechRecException {
		Log.d(TAG, "completeAsync()");

		// Must follow start(); in any other state neither the timer nor the server request is
		// started.
		if (!setState(RECOGNIZER_PUSHING, RECOGNIZER_WAIT_COMPLETED)) {
			Log.d(TAG, "ignore completeAsync() call");
			return;
		}

		// タイムアウト時の処理と Recognizer#completeAsync() を排他する
		synchronized (mCompleteTimer) {
			// A timeout of zero or less arms no timer, so completion then depends only on the
			// server's completed or error events.
			if (timeout > 0) {
				// The timeout handler locks mCompleteTimer as well, so it cannot run while this
				// block is still issuing completeAsync, nor interleave with handleCompleted's
				// timer check.
				mCompleteTimer.start(timeout, new Timer.OnTimeoutListener() {
					@Override
					public void onTimeout() {
						handleCompleteTimeout();
					}
				});
			}
			// Requires the connected recognizer left by a successful prepare.
			mRecognizer.completeAsync();
		}
	}

	/**
	 * 現在の Recognizer を破棄する。
	 * 子スレッドを停止し,接続を切断する。
	 */
	public void destroy() {
		Log.d(TAG, "destroy");

		synchronized (this) {
			mListener = null;
			// Forcing TERMINATE under the monitor makes every later setState that expects another
			// state fail, and handleRecognizerError returns early on TERMINATE.
			mState = RECOGNIZER_TERMINATE;
		}

		// The timer is stopped before teardown so a pending timeout does not report an error after
		// destroy.
		mCompleteTimer.stop();

		// Joining the worker threads can block, so teardown runs on its own thread and destroy()
		// returns at once.
		new Thread() {
			@Override
			public void run() {
				// PrepareThread を強制停止
				PrepareThread prepareThread = mPrepareThread;
				mPrepareThread = null;
				if (prepareThread != null) {
					Log.d(TAG, "interrupt PrepareThread");
					// cancel() sets the flag and interrupts, ending a retry sleep early; the join
					// ensures closeRecognizer runs only after PrepareThread has stopped touching
					// mRecognizer.
					prepareThread.cancel();
					try {
						prepareThread.join();
					} catch (InterruptedException e) {
						Log.d(TAG, "terminate(): interrupted");
					}
				}

				// SenderThread を強制停止
				SenderThread senderThread = mSenderThread;
				mSenderThread = null;
				if (senderThread != null) {
					Log.d(TAG, "interrupt SenderThread");
					senderThread.interrupt();
					// The send loop checks its flag only after VoiceBuffer.get() returns, so the
					// thread is interrupted first and stopSending then sets the flag and waits for
					// the thread to end.
					senderThread.stopSending();
				}

				// 接続クローズ
				closeRecognizer();
			}
		}.start();
	}

	// パラメータから Recognizerに設定するユーザ定義文字列を生成する
	private static String createUserDefine(RecognitionParameter parameter) {
		// Builds U<userId>_M<model>_N<0|1>_D<0|1>; for example user "abc", model "SC-01:X", noise
		// reduction on and VAD off give "Uabc_MSC-01X_N1_D0". The U part is omitted when the user
		// id is null.
		StringBuilder sb = new StringBuilder(512);
		// ユーザーID
		String uid = parameter.getUserId();
		if (uid != null) {
			sb.append('U').append(uid).append('_');
		}
		// モデル名(ファイル名に使えない文字を除く)
		sb.append('M');
		// The character class removes backslash, slash, colon, asterisk, question mark, double
		// quote, angle brackets and the vertical bar.
		sb.append(Build.MODEL.replaceAll("[\\\\\\/\\:\\*\\?\\\"\\<\\>\\|]", ""));
		sb.append('_');
		// ノイズリダクション
		sb.append('N').append(parameter.doNoiseReduction() ? '1' : '0').append('_');
		// VAD
		sb.append('D').append(parameter.doVad() ? '1' : '0');
		return sb.toString();
	}

	/**
	 * 「音声送信完了=>認識結果取得」中のイベントをハンドリングするハンドラー
	 */
	private class RecognizerEventHandler implements RecognizerEventListener {
		/**
		 * The time is not used.
		 */
		public void handleEndPoint(double time, Nbest result) {
			// The time argument is ignored; the result passes through the state filter in
			// handleRecognitionResult.
			handleRecognitionResult(result);
		}
		public void handleSentenceEnd() {
			Log.d(TAG, "handleSenteceEnd()");
			// Sentence-end events outside PUSHING and WAIT_COMPLETED are dropped without notifying
			// the listener.
			if (mState != RECOGNIZER_PUSHING && mState != RECOGNIZER_WAIT_COMPLETED) {
				// 追加の音声送信を待っている状態以外はここにはこない。
				return;
			}
			RecognizerHelperListener listener = mListener;
			if (listener != null) {
				listener.onSentenceEnd();
			}
		}
		public void handleCompleted() {
			// onFinishRecognition 通知を抑制する場合,ここから戻る。
			synchronized (mCompleteTimer) {
				// Checked while holding mCompleteTimer, so this test and the timeout handler
				// cannot interleave; when stop() returns true, the method returns without touching
				// the state.
				if (mCompleteTimer.stop()) {
					return;
				}
			}
			Log.d(TAG, "handleCompleted()");
			// Only WAIT_COMPLETED moves to STOPPED here; a completion arriving after an error
			// leaves the state at ERROR and sends no notification.
			if (!setState(RECOGNIZER_WAIT_COMPLETED, RECOGNIZER_STOPPED)) {
				// 非同期の completeAsync()の完了待ちをしている状態以外の場合,ここにこない。
				return;
			}
			// ヘルパクラスの使用者に状態遷移を伝える
			RecognizerHelperListener listener = mListener;
			if (listener != null) {
				listener.onFinishRecognition();
			}
		}
		public void handleError(SpeechRecException e) {
			Log.d(TAG, "handleError() " + e.getMessage());
			// Server errors share the single error path, which reports at most one error until the
			// state leaves ERROR.
			handleRecognizerError(e);
		}
	}

	/**
	 * 「音声送信完了=>認識結果取得」の認識結果を受け取った場合の処理を行う。
	 * @param result 音声認識結果の N-best,Hypotheses
	 */
	private void handleRecognitionResult(Nbest result) {
		Log.d(TAG, "handleEndPoint()");

		// 追加の音声送信待ち・終了待ちの状態以外では, 認識結果などは判別しないので,捨てる。
		synchronized (this) {
			// The state is checked under the lock, but the listener is called after the lock is
			// released, so listener code can call the helper's synchronized methods.
			if (mState != RECOGNIZER_PUSHING && mState != RECOGNIZER_WAIT_COMPLETED) {
				// 追加の音声送信を待っている状態以外はここにはこない。
				return;
			}
		}

		// ヘルパクラスの使用者に状態遷移を伝える
		RecognizerHelperListener listener = mListener;
		if (listener != null) {
			listener.onRecognitionResult(result);
		}
	}

	/**
	 * Does the blocking preparation work off the caller's thread and reports through
	 * handlePrepared; destroy() stops it through cancel().
	 */
	private class PrepareThread extends Thread {

		private RecognitionParameter mNewParameters;
		/**
		 * Volatile because cancel() is called from destroy's teardown thread while the retry loops
		 * read it here.
		 */
		private volatile boolean mCancelled = false;

		public PrepareThread(RecognitionParameter parameters) {
			mNewParameters = parameters;
		}

		public void cancel() {
			mCancelled = true;
			interrupt();
		}

		@Override
		public void run() {

			Log.d(TAG, "start prepare thread");
			Exception exception = null;
			// Becomes false when an existing connection is reused, and is passed to recognize().
			boolean needRecognize = true;

			// 接続済みの Recognizer があるなら,パラメータを比較する
			if (mRecognizer != null && checkForDisconnect()) {
				Log.d(TAG, "parameter changed. reconnect to server");
				closeRecognizer();
			}

			// 新しいパラメータを反映する
			setRecognitionParameters(mNewParameters);

			// Recognizer がない場合は音声認識サーバへ接続する
			if (mRecognizer == null) {

				// Authentication runs before any Recognizer is created, so a failure here leaves
				// mRecognizer null and skips connecting.
				if (mDoAuthentication) {
					exception = restAuthentication();
				}
				if (exception == null) {
					mRecognizer = new Recognizer();
					mRecognizer.setConnectTimer(mConnectionTimeout);
					mRecognizer.addRecognizerEventListener(mRecognizerEventHandler);
					mRecognizer.setSpeechEncodeMode(mSpeechEncodeMode);
					// mUseWsProxy was just set by setRecognitionParameters: true when the host is
					// empty.
					if (mUseWsProxy)
						exception = ws_connect();
					else
						exception = connect();
					// 音声認識サーバに音声認識のパラメータを設定する
					if (exception == null) {
						exception = sendParameter();
					}
					// closeRecognizer nulls mRecognizer, so the next prepare() builds and connects
					// a fresh one.
					if (exception != null) {
						// 接続・パラメータ送信のどっかで失敗したら,Recognizer を破棄する
						closeRecognizer();
					}
				}
			} else {
				// Recognizer があるなら,前回使用時のまま
				Log.d(TAG, "use previous connection");
				needRecognize = false;
			}

			// 音声認識開始リクエスト送信
			if (exception == null) {
				try {
					mRecognizer.recognize(needRecognize);
				} catch (Exception e) {
					// Recognizer#recognize()で失敗したら,Recognizer を破棄する
					closeRecognizer();
					exception = e;
				}
			}

			// Called even after cancellation; handlePrepared checks the state, so once destroy()
			// sets TERMINATE nothing is reported.
			handlePrepared(exception);

			Log.d(TAG, "finish prepare thread");
		}

		// 渡された新パラメータとすでに接続中の状態のパラメータを比較し, 再接続が必要か否かを判別する
		// return: true.. 再接続が必要
		private boolean checkForDisconnect() {
			// With no previous host recorded, the host comparison is skipped.
			if (mHost != null && !mHost.equals(mNewParameters.getHost())) {
				Log.d(TAG, "host changed.");
				return true;
			}
			if (mPort != mNewParameters.getPort()) {
				Log.d(TAG, "port changed.");
				return true;
			}
			if (mWsProxyUri != null && !mWsProxyUri.equals(mNewParameters.getWsProxyUri())) {
				Log.d(TAG, "ws_proxy_uri changed.");
				return true;
			}
			if (mAuthenticationUri != null && !mAuthenticationUri.equals(mNewParameters.getAuthenticationUri())) {
				Log.d(TAG, "authentication_uri changed.");
				return true;
			}
			// The user-define string includes the user id, device model, noise-reduction and VAD
			// flags, so a change to any of these forces a reconnect.
			if (!mUserDefine.equals(createUserDefine(mNewParameters))) {
				Log.d(TAG, "user_define changed.");
				return true;
			}
			// パラメータが等しい場合は, Recognizer#send_recognize()にてコネクションの状態を調べる。
			// 例外が投げられた場合は再接続が必要とみなす。
			try {
				// When the parameters match, this request doubles as a liveness probe; any
				// exception counts as a dead connection.
				mRecognizer.send_recognize();
			} catch (Exception e) {
				Log.d(TAG, "connection check failed." + e.getMessage());
				return true;
			}

			return false;
		}

		private Exception connect() {
			Exception e = null;

			// Makes up to mConnectionRetryCount + 1 attempts; for example a count of 2 allows
			// three connects with two sleeps between them, and a count of 0 allows a single
			// attempt with no sleep.
			for (int i = 0; i <= mConnectionRetryCount; i++) {
				try {
					Log.d(TAG, "mHost = " + mHost);
					Log.d(TAG, "mProxyHost = " + mProxyHost);
					mRecognizer.connect(mHost, mPort, mProxyHost, mProxyPort);
					e = null; // OK
					break;
				} catch (SpeechRecException ex) {
					// 接続失敗
					Log.d(TAG, "connection failed. " + ex.getMessage());
					e = ex; // NG
				}

				// 規定回数リトライしてもうまくいかない
				if (i == mConnectionRetryCount) {
					break;
				}

				// 接続試行間隔を空ける所定時間スリープする
				if (mConnectionAttemptInterval > 0) {
					Log.d(TAG, "sleep " + mConnectionAttemptInterval + "ms");
					try {
						Thread.sleep(mConnectionAttemptInterval);
					} catch (InterruptedException ex) {
						// An interrupt from cancel() cuts the sleep short and ends the retries,
						// with the InterruptedException as the result.
						e = ex;
						break;
					}
				}
				// Checked after the sleep, so a cancellation also stops the retries when the
				// interval is zero.
				if (mCancelled) {
					Log.d(TAG, "cancelled");
					e = new Exception("cancelled");
					break;
				}
			} // for i

			return e;
		}

		/**
		 * Uses the same retry, sleep and cancellation policy as connect(), but connects through
		 * the single WebSocket proxy URI.
		 */
		private Exception ws_connect() {
			Exception e = null;

			for (int i = 0; i <= mConnectionRetryCount; i++) {
				try {
					mRecognizer.connect(mWsProxyUri);
					e = null; // OK
					break;
				} catch (SpeechRecException ex) {
					// 接続失敗
					Log.d(TAG, "connection failed. " + ex.getMessage());
					e = ex; // NG
				}

				// 規定回数リトライしてもうまくいかない
				if (i == mConnectionRetryCount) {
					break;
				}

				// 接続試行間隔を空ける所定時間スリープする
				if (mConnectionAttemptInterval > 0) {
					Log.d(TAG, "sleep " + mConnectionAttemptInterval + "ms");
					try {
						Thread.sleep(mConnectionAttemptInterval);
					} catch (InterruptedException ex) {
						e = ex;
						break;
					}
				}
				if (mCancelled) {
					Log.d(TAG, "cancelled");
					e = new Exception("cancelled");
					break;
				}
			} // for i

			return e;
		}


		// ユーザー定義ログ情報を送信する。
		private Exception sendParameter() {
			Exception e = null;

			Calendar now = Calendar.getInstance();
			// 日時を付加(yyyyMMddHHmmss)
			String userDefine = String.format("%s_%04d%02d%02d%02d%02d%02d",
					mUserDefine,
					now.get(Calendar.YEAR),
					now.get(Calendar.MONTH) + 1,
					now.get(Calendar.DATE),
					now.get(Calendar.HOUR_OF_DAY),
					now.get(Calendar.MINUTE),
					now.get(Calendar.SECOND));
			Log.d(TAG, "UserDefine: " + userDefine);
			try {
				mRecognizer.setParameter("SRL:UserDefine", userDefine);
			} catch (SpeechRecException ex) {
				// 設定失敗
				e = ex; // NG
			}

			return e;
		}

		/**
		 * Sends a plain GET without following redirects; the status code is only logged, and the
		 * result is an exception only when opening, connecting or reading the body throws.
		 */
		private Exception authentication() {
			Exception exception = null;
			URL url = null;
			try {
				// http session open
				url = new URL(mAuthenticationUri);
				mUrlConnection = (HttpURLConnection) url.openConnection();

				// メソッド指定(GET)
				mUrlConnection.setRequestMethod("GET");
				// リダイレクト禁止
				mUrlConnection.setInstanceFollowRedirects(false);
				// Language の指定（日本語固定）
				mUrlConnection.setRequestProperty("Accept-Language", "jp");
				// 接続
				mUrlConnection.connect();
				int responseCode = mUrlConnection.getResponseCode();
				Log.d(TAG, "responseCode: " + responseCode);
			} catch (MalformedURLException e) {
				Log.e(TAG, "MalformedURLException: " + e.getMessage());
				exception = new RuntimeException("認証処理に失敗しました。原因=MalformedURLException");
			} catch (ProtocolException e) {
				Log.e(TAG, "ProtocolException: " + e.getMessage());
				exception = new RuntimeException("認証処理に失敗しました。原因=ProtocolException");
			} catch (IOException e) {
				Log.e(TAG, "IOException: " + e.getMessage());
				exception = new RuntimeException("認証処理に失敗しました。原因=IOException");
			}

			if (exception != null) {
				return exception;
			}


			// header情報を取得
			String headerString = null;
			Map<String, List<String>> headerField = mUrlConnection.getHeaderFields();
			Iterator<String> iterator = headerField.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				List<String> headerList = headerField.get(key);
				headerString = headerString + key + "：" + headerList + "\r\n";
			}
			Log.d(TAG, "header => " + headerString);


			try {
				// body取得
				byte[] bodyByte = new byte[1024];
				InputStream response = mUrlConnection.getInputStream();
				// Reads at most one chunk of up to 1024 bytes.
				response.read(bodyByte);
				response.close();
			} catch (IOException e) {
				exception = e;
			} finally {
				// close connection
				mUrlConnection.disconnect();
			}

			return exception;
		}


		// REST認証処理を実行し,結果を返す。
		private Exception restAuthentication() {
			Exception exception = null;

			// mAuthenticationUri is already resolved by setRecognitionParameters, including the
			// default URI with the API key appended.
			HttpGet request = new HttpGet(mAuthenticationUri);

			// Stored in the field so that closeRecognizer can shut down its connection manager
			// later.
			mHttpClient = new DefaultHttpClient();
			HttpParams httpParameters = mHttpClient.getParams();
			// Fixed 5-second connect and read timeouts, independent of mConnectionTimeout.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			HttpConnectionParams.setSoTimeout(httpParameters, 5000);
			HttpConnectionParams.setSocketBufferSize(httpParameters, 4096);
			HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);
			HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);

			try {
				// The handler returns the body only for status 200; any other status throws a
				// RuntimeException, which leaves execute() and is caught below with its message
				// intact.
				String res = mHttpClient.execute(request,
						new ResponseHandler<String>()
						{
							@Override
							public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException
							{
								String result = null;
								int statusCode = response.getStatusLine().getStatusCode();
								Log.d(TAG, "statusCode: " + statusCode);
								switch (statusCode) {
									case HttpStatus.SC_OK:
										HttpEntity entity = response.getEntity();
										result = EntityUtils.toString(entity, HTTP.UTF_8);
										break;
									case HttpStatus.SC_NOT_FOUND:
										throw new RuntimeException("認証処理に失敗しました。原因=404 Not Found");
									default:
										throw new RuntimeException("認証処理に失敗しました。原因=invalid status: " + statusCode);
								}
								return result;
							}
						}
				);

				Log.d(TAG, res);

				// レスポンスボディのJSONから認証コードを取得する。
				JSONObject jObject = new JSONObject(res);
				// A missing key makes get() throw JSONException; a non-string value fails the cast
				// with ClassCastException, a RuntimeException that is also caught below.
				String code = (String)jObject.get(REST_JSON_KEY);
				Log.d(TAG, "code: " + code);
				if (code == null || !code.equals(REST_JSON_VALUE)) {
					exception = new RuntimeException("認証処理に失敗しました。原因=code: " + code);
				}
			} catch (ClientProtocolException e) {
				Log.d(TAG, "ClientProtocolException: " + e.getMessage());
				exception = new RuntimeException("認証処理に失敗しました。原因=ClientProtocolException");
			} catch (IOException e) {
				Log.d(TAG, "IOException: " + e.getMessage());
				exception = new RuntimeException("認証処理に失敗しました。原因=IOException");
			} catch (RuntimeException e) {
				Log.d(TAG, "RuntimeException: " + e.getMessage());
				exception = e;
			} catch (JSONException e) {
				Log.d(TAG, "JSONException: " + e.getMessage());
				exception = new RuntimeException("認証処理に失敗しました。原因=JSONException");
			}

			return exception;
		}
	}

	// パラメータの設定
	private void setRecognitionParameters(RecognitionParameter parameter) {

		// Overwrites every connection field, so checkForDisconnect must already have run against
		// the previous values.
		mHost = parameter.getHost();
		mPort = parameter.getPort();
		mProxyHost = parameter.getProxyHost();
		mProxyPort = parameter.getProxyPort();
		mConnectionTimeout = parameter.getConnectionTimeout();
		mConnectionAttemptInterval = parameter.getConnectionAttemptInterval();
		mConnectionRetryCount = parameter.getConnectionRetryCount();
		mUserDefine = createUserDefine(parameter); // ここでのみ生成する。

		mWsProxyUri = parameter.getWsProxyUri();
		mDoAuthentication = parameter.doAuthentication();
		mAuthenticationUri = parameter.getAuthenticationUri();
		mApiKey = parameter.getApiKey();
		mUseWsProxy = false;
		// A null or empty host selects the WebSocket proxy path, falling back to
		// DEFAULT_WS_PROXY_URI when no proxy URI was given.
		if ((mHost == null) || (mHost.length() == 0)) {
			mUseWsProxy = true;
			if ((mWsProxyUri == null) || (mWsProxyUri.length() == 0)) {
				mWsProxyUri = DEFAULT_WS_PROXY_URI;
			}
		}
		if (mDoAuthentication) {
			if ((mAuthenticationUri == null) || (mAuthenticationUri.length() == 0)) {
				// The API key is appended to the default authentication URI as its query value.
				mAuthenticationUri = DEFAULT_AUTHENTICATION_URI + mApiKey;
			}
		}
	}



	private static final String DEFAULT_WS_PROXY_URI = "wss://d01.speechrec.example:58827";
	private static final String DEFAULT_AUTHENTICATION_URI = "https://api.apigw.smt.docomo.ne.jp/speechRec/v1/speechToText?APIKEY=";

	/**
	 * Compare-and-set under the helper's monitor; for example setState(PUSHING, WAIT_COMPLETED)
	 * while the state is ERROR returns false and leaves ERROR in place.
	 */
	private boolean setState(int expect, int newState) {
		synchronized (this) {
			if (mState == expect) {
				mState = newState;
				return true;
			}
		}
		return false;
	}

	/**
	 * 音声送信完了後,認識結果の取得がタイムアウトしたときの処理をする。
	 */
	private void handleCompleteTimeout() {
		// Holding mCompleteTimer while reporting serializes the timeout with completeAsync and
		// with handleCompleted's timer check.
		synchronized (mCompleteTimer) {
			handleRecognizerError(new Exception("認識結果の取得でタイムアウトが発生しました"));
		}
	}

	private class SenderThread extends Thread {

		/**
		 * Volatile because stopSending() sets it from another thread while run() polls it.
		 */
		private volatile boolean stopped = false;

		private VoiceBuffer mVoiceBuffer;

		public SenderThread(VoiceBuffer voiceBuffer) {
			mVoiceBuffer = voiceBuffer;
		}

		// 音声送信スレッド停止を要求する
		public void stopSending() {
			stopped = true;
			// When the sender thread itself calls this, the join is skipped, because a thread
			// joining itself would wait forever.
			if (Thread.currentThread() != this) {
				try {
					join();
				} catch (InterruptedException e) {
					Log.w(TAG, "SenderThread#stopSending(): interrupted");
				}
			}
		}

		@Override
		public void run() {
			int send_count = 0;
			int send_size = 0;
			SpeechRecException ex = null;
			// Captured once; a recognizer closed later is still the one this loop pushes to, and
			// push failures end the loop.
			Recognizer recognizer = mRecognizer;

			if (recognizer == null) {
				Log.d(TAG, "SenderThread 終了");
				return;
			}

			Log.d(TAG, "SenderThread 開始");

			while (!stopped) {
				Object voiceData = mVoiceBuffer.get();
				// A null from the buffer marks the end of the audio and leads to
				// onFinishPushSpeech; the flag is checked again because get() may have blocked
				// while a stop was requested.
				if (stopped || voiceData == null) {
					break;
				}
				try {
					if (voiceData instanceof byte[]) {
						byte[] data = (byte[])voiceData;
						recognizer.pushSpeech(data);
						send_size += data.length;
					} else {
						short[] data = (short[])voiceData;
						recognizer.pushSpeech(data);
						// Each short sample is two bytes, so send_size counts bytes; for example
						// 160 samples add 320.
						send_size += data.length * 2;
					}
				} catch (SpeechRecException e) {
					Log.w(TAG, String.valueOf(e.getMessage()));
					ex = e;
					break;
				}

				send_count++;

				if (send_count % 10 == 0) {
					Log.d(TAG, "speech pushed: " + send_count + "times");
				}
			}

			Log.d(TAG, "total push count:" + send_count);
			Log.d(TAG, "total send bytes:" + send_size);

			// A push failure moves the state to ERROR; a normal end only notifies the listener,
			// and the state stays PUSHING until completeAsync() is called.
			if (ex != null) {
				handleRecognizerError(ex);
			} else {
				handleFinishPushSpeech();
			}

			Log.d(TAG, "SenderThread 終了");
		}
	}

	private void handlePrepared(Exception ex) {
		// After destroy() the state is TERMINATE, so no onPrepared is delivered; on success the
		// state stays PREPARING for start().
		if (mState != RECOGNIZER_PREPARING) {
			// 準備中の状態以外ならhandlePreparedは実行されない。
			return;
		}
		// A failed preparation returns to STOPPED, so that a later prepare() connects again.
		if (ex != null && !setState(RECOGNIZER_PREPARING, RECOGNIZER_STOPPED)) {
			return;
		}
		RecognizerHelperListener listener = mListener;
		if (listener != null) {
			listener.onPrepared(ex);
		}
	}

	private void handleFinishPushSpeech() {
		RecognizerHelperListener listener = mListener;
		if (listener != null) {
			listener.onFinishPushSpeech();
		}
	}

	// 音声認識のエラーを処理する
	private void handleRecognizerError(Exception e) {
		synchronized (this) {
			// Only the first error of a session reaches the listener; later errors from the
			// sender, the server or the timeout are dropped while the state is ERROR.
			if (mState == RECOGNIZER_ERROR || mState == RECOGNIZER_TERMINATE) {
				// すでにエラーまたは破棄済みの状態ならreturn
				return;
			}
			mState = RECOGNIZER_ERROR;
		}
		RecognizerHelperListener listener = mListener;
		if (listener != null) {
			listener.onRecognizerError(e);
		}
	}

	// Recognizerの接続・割り当てられた各種リソースを開放する。
	// returns: Recognizer のクローズでエラーがあれば,エラーを返す。
	private SpeechRecException closeRecognizer() {
		// Both fields are swapped to null under the monitor, so concurrent callers each see at
		// most one owner of each resource, and only that caller closes it.
		Recognizer recognizer = null;
		DefaultHttpClient httpClient = null;

		synchronized (this) {
			recognizer = mRecognizer;
			mRecognizer = null;
			httpClient = mHttpClient;
			mHttpClient = null;
		}

		SpeechRecException result = null;

		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
			Log.d(TAG, "DefaultHttpClient#shutdown(): OK");
		}
		if (recognizer != null) {
			// The handler is detached before close(), so it stops receiving this recognizer's
			// events.
			recognizer.removeRecognizerEventListener(mRecognizerEventHandler);
			try {
				recognizer.close();
				Log.d(TAG, "Recognizer#close(): OK");
			} catch (SpeechRecException e) {
				Log.d(TAG, "Recognizer#close(): " + e.getMessage());
				result = e;
			}
		}

		return result;
	}

	/**
	 * 音声認識の各種処理完了のコールバック
	 */
	public interface RecognizerHelperListener {
		/**
		 * prepare()の処理完了時に呼ばれる。すなわち,音声送信の準備ができたときに呼ばれる。
		 * 渡された exception がnull の場合,音声送信準備完了。
		 * @param e 接続・認証時エラーがあった場合は e は null 以外。
		 */
		public abstract void onPrepared(Exception e);
		/**
		 * 音声データの送信が終わったときに呼ばれる。
		 * 音声認識結果とは関係なく,まだサーバから応答が来ていないところ。
		 */
		public abstract void onFinishPushSpeech();
		/**
		 * 音声認識結果が返されたときに呼ばれる。
		 * @param result 音声認識結果
		 */
		public void onRecognitionResult(Nbest result);
		/**
		 * 文の終わりが通知されたときに呼ばれる。
		 */
		public void onSentenceEnd();
		/**
		 * 音声認識結果を受け取り,認識処理を完了したときに呼ばれる。
		 */
		public void onFinishRecognition();
		/**
		 * 音声認識サーバとの通信でエラーがあるときに呼ばれる。
		 * @param e 発生したエラー内容を示す Exception
		 */
		public void onRecognizerError(Exception e);
	}

}
