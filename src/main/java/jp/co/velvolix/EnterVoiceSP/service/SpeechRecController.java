/*
 * Runs one speech recognition session at a time. Audio comes from a microphone or a file, is
 * passed through a filter chain (optional VAD/noise reduction, Speex encoding, chunk combining),
 * and is pushed to the recognizer through RecognizerHelper; results and the end of the run go to
 * one listener. The bit-flag mState, guarded by the object lock, moves STOPPED → RECORDING →
 * PUSHING → WAIT_COMPLETED → COMPLETED → STOPPED. Callbacks from the recorder, filters and helper
 * check or advance that state and queue handlers on a single-thread executor, so the handlers run
 * in order. mFinished lets only one of completion or error end a run, and destroy must be called
 * last.
 */
package jp.co.velvolix.EnterVoiceSP.service;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.velvolix.EnterVoiceSP.service.filter.AsyncVoiceFilter;
import jp.co.velvolix.EnterVoiceSP.service.filter.CombineFilter;
import jp.co.velvolix.EnterVoiceSP.service.filter.DivideFilter;
import jp.co.velvolix.EnterVoiceSP.service.filter.EncoderFilter;
import jp.co.velvolix.EnterVoiceSP.service.filter.SbmFilter;
import jp.co.velvolix.EnterVoiceSP.service.filter.VoiceBuffer;
import jp.co.velvolix.EnterVoiceSP.service.filter.VoiceFilterException;
import jp.co.velvolix.EnterVoiceSP.service.recorder.FileRecorder;
import jp.co.velvolix.EnterVoiceSP.service.recorder.MicRecorder;
import jp.co.velvolix.EnterVoiceSP.service.recorder.RecorderException;
import jp.co.velvolix.EnterVoiceSP.service.recorder.RecorderThread;
import jp.co.velvolix.EnterVoiceSP.service.recorder.VoiceRecorder;

import speechrec.client.Nbest;
import speechrec.client.SpeechRecException;

public class SpeechRecController implements 
		SbmFilter.OnVrVadDetectListener,
		DivideFilter.OnEndDetectListener,
		RecognizerHelper.RecognizerHelperListener,
		RecorderThread.OnRecordVoiceListener,
		VoiceBuffer.OnVoiceBufferErrorListener{
	
	static final String TAG = "SpeechRecController";
	
	/**
	 * 状態フラグ定数 
	 */
	private static final int STATE_STOPPED       = 1;     // 1
	/**
	 * Each state is its own bit, so a check can accept several states at once, e.g.
	 * STATE_RECORDING | STATE_PUSHING (6) matches either of them.
	 */
	private static final int STATE_RECORDING     = 1 << 1; // 2
	private static final int STATE_PUSHING       = 1 << 2; // 4
	private static final int STATE_WAIT_COMPLETED = 1 << 3; // 8
	private static final int STATE_COMPLETED     = 1 << 4; // 16
	private static final int STATE_DESTROYED     = 1 << 5; // 32
	/**
	 * setError marks an error by setting mState to 0, not this bit, so every state mask fails
	 * until handleError sets STATE_STOPPED.
	 */
	private static final int ERROR_FLAG          = 1 << 8; // 256
	
	/**
	 * リクエスト定数
	 */
	private static final int REQUEST_NONE = 1;
	/**
	 * start resets the request to REQUEST_NONE, so only the first stop request in each run is
	 * queued.
	 */
	private static final int REQUEST_STOP = 1 << 1;
	
	/**
	 * Speexコーデック名
	 */
	private static final String CODEC_NAME = "speex";	

	/**
	 * 録音スレッド
	 */
	private final RecorderThread mRecorderThread = new RecorderThread();
	
	/**
	 * イベントハンドリング用のスレッド
	 */
	private final ExecutorService mEventHandler = Executors.newSingleThreadExecutor();

	/**
	 * 最大録音サンプル数
	 */
	private int mMaxRecordSamples;
	/**
	 * 録音サンプル数合計値
	 */
	private int mTotalRecordSamples;
	
	/**
	 * 最大発話サンプル数
	 */
	private int mMaxSentenceSamples;
	/**
	 * 発話サンプル数合計値
	 */
	private int mTotalSentenceSamples;
	
	/**
	 * パラメータ
	 */
	private RecognitionParameter mParameter;
	
	/**
	 * リスナー
	 */
	private SpeechRecListener mListener = null;

	/**
	 * 音声分析用バッファ
	 */
	private VoiceBuffer mVoiceBuffer;
	
	/**
	 * 音声認識ヘルパー
	 */
	private RecognizerHelper mRecognizerHelper = null;
	
	/**
	 * 現在の状態
	 */
	private int mState = STATE_STOPPED;
	
	/**
	 * 要求フラグ
	 */
	private int mRequest = REQUEST_NONE;
	
	/**
	 * 音声認識が終了したかを示す
	 */
	private AtomicBoolean mFinished = new AtomicBoolean(true);

	/**
	 * 発話の開始が検出されたかを示す
	 */
	private volatile boolean mStartDetected = false;

	/**
	 * 発話の終了が検出されたかを示す
	 */
	private volatile boolean mEndDetected = false;
	
	/**
	 * 接続完了したかを示す
	 */
	private volatile boolean mConnected = false;
	
	/**
	 * onResult, onStopRecording and onFinish run on the event thread, while onRecord is called
	 * directly from onRecordVoice.
	 */
	public static interface SpeechRecListener{
		/**
		 * 音声認識の結果を受け取る
		 * 
		 * @param result 音声認識の結果
		 */
		void onResult(Nbest result);
		
		/**
		 * 録音時に音声データを受け取る
		 * 
		 * @param samples 音声データ
		 */
		void onRecord(short[] samples);
		
		/**
		 * 録音の停止を通知する。
		 */
		void onStopRecording();
		
		/**
		 * 処理の終了を通知する。
		 * 
		 * @param aE エラー発生時のExceptionの詳細
		 */
		void onFinish(Exception aE);
	}
	
	/**
	 * 音声認識開始
	 * 
	 * @param aParameter パラメータ
	 */
	public synchronized void start(RecognitionParameter aParameter){
		// A run can start only from STATE_STOPPED; after destroy the state is STATE_DESTROYED, so
		// start throws.
		if(!setStateIfNotError(STATE_STOPPED, STATE_RECORDING)){
			throw new IllegalStateException();
		}
		
		// Clearing mFinished lets executeTask accept normal tasks again and lets one end event
		// through for this run.
		mFinished.set(false);
		mRequest = REQUEST_NONE;
		
		mTotalRecordSamples = 0;
		mStartDetected = false;
		mTotalSentenceSamples = 0;
		mEndDetected = false;
		mConnected = false;
		
		// パラメータをコピー
		mParameter = aParameter.copy();
		// A validation failure goes through onError while the state is already RECORDING, so the
		// caller gets an asynchronous onFinish(e) instead of an exception.
		try{
			// 不正パラメータチェック
			mParameter.validate();
		}catch(Exception e){
			onError(e);
			return;
		}
		// Timeouts are multiplied by 16 to give sample limits, e.g. a recording timeout of 5000
		// gives 80000 samples; a recording timeout of 0 turns that check off in onRecordVoice.
		mMaxRecordSamples = mParameter.getRecordingTimeout() * 16;
		mMaxSentenceSamples = mParameter.getSentenceTimeout() * 16;
		
		// 音声処理用バッファを用意
		mVoiceBuffer = new VoiceBuffer();
		// SbmFilter is used only when SBM and VAD are both on; without SBM, DivideFilter is used
		// if VAD or noise reduction is on; SBM with VAD off adds no analysis filter.
		if (mParameter.getUseSbm() && mParameter.doVad()) {
			try {
				SbmFilter sbmFilter = new SbmFilter(aParameter.getVadModelPath(), mParameter.doNoiseReduction(), mParameter.getSbmMode());
				// 音声区間検出リスナーを登録
				sbmFilter.setSbmFilterListener(this);
				// VR-VAD/雑音抑圧をセットアップ
				mVoiceBuffer.appendFilter(new AsyncVoiceFilter(sbmFilter));
			}catch (IllegalArgumentException e) {
				// With the buffer cleared, stopVoiceBuffer on the error path skips this half-built
				// chain.
				mVoiceBuffer = null;
				onError(e);
				return;
			}
		} else if (!mParameter.getUseSbm() && (mParameter.doVad() || mParameter.doNoiseReduction())) {
			try {
				DivideFilter divideFilter = new DivideFilter(mParameter.getVadInfoPath(), mParameter.getVadModelPath(), mParameter.doVad(), mParameter.doNoiseReduction());
				divideFilter.setMargin(mParameter.getDivideStartMargin(), mParameter.getDivideEndMargin());
				// 音声区間検出リスナーを登録
				divideFilter.setVadFilterListener(this);
				// VAD/雑音抑圧をセットアップ
				mVoiceBuffer.appendFilter(new AsyncVoiceFilter(divideFilter));
			}catch (IllegalArgumentException e) {
				mVoiceBuffer = null;
				onError(e);
				return;
			}
		}
		// 音声をエンコードするフィルターをセットアップ
		EncoderFilter encoderFilter = new EncoderFilter(CODEC_NAME);
		// The encoder and combiner are always appended after the optional analysis filter.
		mVoiceBuffer.appendFilter(new AsyncVoiceFilter(encoderFilter));
		// チャンクを結合するフィルターをセットアップ
		mVoiceBuffer.appendFilter(new CombineFilter());
		mVoiceBuffer.setOnVoiceBufferErrorListener(this);
		try {
			// Started before the recorder thread, so the buffer is already running when
			// onRecordVoice adds the first chunks.
			mVoiceBuffer.start();
		} catch (VoiceFilterException aE) {
			mVoiceBuffer = null;
			onError(aE);
			return;
		}

		VoiceRecorder recorder;
		// A non-null recognition target selects file input; otherwise the microphone is used.
		if (mParameter.getRecognitionTarget() != null) {
			// ファイルモード用の録音クラスを用意
			recorder = new FileRecorder(mParameter.getRecognitionTarget());
		} else {
			// マイクモード用の録音クラスを用意
			MicRecorder micrec = new MicRecorder();
			micrec.setHardMicNR(mParameter.getHardMicNR());
			recorder = micrec;
		}
		// 録音を開始
		mRecorderThread.setOnRecordVoiceListener(this);
		mRecorderThread.start(recorder);

		// RecognizerHelperを用意
		if (mRecognizerHelper == null) {
			// The helper is kept across runs and is created again only after
			// terminateRecognizerHelper has cleared it on error or destroy.
			mRecognizerHelper = new RecognizerHelper();
		}
		mRecognizerHelper.setRecognizerHelperListener(this);
		// The result of prepare arrives through onPrepared, which queues handleConnect; audio
		// keeps going into the buffer in the meantime.
		mRecognizerHelper.prepare(mParameter);
	}
	
	/**
	 * 音声認識停止
	 */
	public void requestStop(){
		Log.d(TAG,"requestStop()");
		synchronized(this){
			// Only a run in RECORDING or PUSHING can be stopped; from WAIT_COMPLETED on, or once
			// an error has zeroed the state, the request is ignored.
			if(!checkErrorAndState(STATE_RECORDING | STATE_PUSHING)){
				Log.d(TAG, "ignore stop request");
				return;
			}
			
			// 既に停止要求済みの場合はそこで処理終了
			if(mRequest != REQUEST_NONE){
				Log.d(TAG, "discard requestStop");
				return;
			}
			mRequest = REQUEST_STOP;
			
			// The stop work runs on the event thread, so it comes after any handler already queued
			// there.
			executeTask(new Runnable(){
				public void run(){
					handleStopRequest();
				}
			});
		}
	}
	
	/**
	 * 使用済みのリソースを解放する。<br />
	 * このクラスの利用終了時に呼び出さなければならない。
	 */
	public void destroy(){
		Log.d(TAG, "destroy");
		// Set before taking the lock so that plain tasks are dropped at once; STATE_DESTROYED then
		// fails every later state check, and a queued handleError returns.
		mFinished.set(true);
		synchronized(this){
			if((mState & STATE_DESTROYED) != 0){
				return;
			}else{
				mState = STATE_DESTROYED;
			}
		}
		// The recorder is stopped here directly; the buffer and helper are released on the event
		// thread.
		mRecorderThread.stop();
		
		// Forced, because mFinished is already true; handleDestroy then shuts the executor down,
		// and since executeTask checks isShutdown under the same lock, later tasks are dropped.
		executeTask(true, new Runnable(){
			public void run(){
				handleDestroy();
			}
		});
	}
	
	/**
	 * 音声認識の状態変化・結果を受け取るリスナーを登録する
	 * 
	 * @param aListener リスナー
	 */
	public void setSpeechRecListener(SpeechRecListener aListener){
		mListener = aListener;
	}

	/**
	 * 音声が録音されるたびに呼ばれる <br>
	 * {@link RecorderThread.OnRecordVoiceListener}の実装。
	 * 
	 * @param aSamples 音声データ
	 */
	public boolean onRecordVoice(short[] aSamples) {
		// Every chunk counts toward the recording total, but it counts toward the sentence total
		// only when VAD is off or speech start has been seen.
		mTotalRecordSamples += aSamples.length;
		if(!mParameter.doVad() || (mParameter.doVad() && mStartDetected)){
			mTotalSentenceSamples += aSamples.length;
		}

		// タイムアウトチェック
		if(mMaxRecordSamples>0 && mTotalRecordSamples>=mMaxRecordSamples){
			// 録音タイムアウト
			Log.d(TAG, "recording timeout: "+mTotalRecordSamples);
			// A recording timeout with VAD on and no speech start yet is an error; otherwise it
			// ends the run like a normal stop.
			synchronized(this){
				if(checkErrorAndState(STATE_RECORDING | STATE_PUSHING)){
					if(mParameter.doVad() && !mStartDetected){
						onError(new Exception("音声が聞こえません"));
					}else{
						requestStop();
					}
				}
			}
			// On a timeout the chunk is neither forwarded nor buffered, and false is returned;
			// true below means both were done.
			return false;

		}else if(mTotalSentenceSamples>0 && mTotalSentenceSamples>=mMaxSentenceSamples){
			// 発話タイムアウト
			Log.d(TAG, "sentence timeout: "+mTotalSentenceSamples);
			// A sentence timeout is an error if VAD is on and no end was detected, else a normal
			// stop; e.g. a sentence timeout of 3000 gives a 48000-sample limit, counted from
			// speech start.
			synchronized(this){
				if(checkErrorAndState(STATE_RECORDING | STATE_PUSHING)){
					if(mParameter.doVad() && !mEndDetected){
						onError(new Exception("終端が検出できません"));
					}else{
						requestStop();
					}
				}
			}
			return false;
		}
		// mListener is used without a null check, so it must be set before start; the listener
		// gets the raw chunk before filtering.
		mListener.onRecord(aSamples);
		mVoiceBuffer.add(aSamples);
		return true;
	}
	
	/**
	 * 録音スレッドが終了したときに呼ばれる <br>
	 * {@link RecorderThread.OnRecordVoiceListener}の実装。
	 * 
	 * @param aE 例外が発生した場合はそのオブジェクト。正常終了の場合はnull。
	 */
	public void onFinishRecording(RecorderException aE) {
		Log.d(TAG, "RecorderThread finished: "+aE);
		// A recorder exception ends the run with an error, while a normal end of input is treated
		// as a stop request.
		if(aE != null){
			onError(aE);
		}else{
			requestStop();
		}
	}

	/**
	 * 音声バッファの処理で例外が発生した場合に呼ばれる <br>
	 * {@link VoiceBuffer.OnVoiceBufferErrorListener}の実装。
	 * 
	 * @param aE 音声処理の中で発生した例外
	 */
	public void onVoiceBufferError(VoiceFilterException aE) {
		onError(aE);
	}	
	
	/**
	 * サーバーへの接続完了時に呼ばれる <br>
	 * {@link RecognizerHelper.RecognizerHelperListener}の実装。
	 * 
	 * @param aE 接続時に例外が発生した場合はそのオブジェクト。正常終了の場合はnull。
	 */
	public void onPrepared(Exception aE) {

		synchronized(this){
			// Handled only while RECORDING; a connection reported after an error or after pushing
			// has begun is ignored.
			if(!checkErrorAndState(STATE_RECORDING)){
				return;
			}
			if(aE != null){
				Log.d(TAG, "connection failed. reason="+aE.getMessage());
				onError(aE);
			}else{
				// Set before handleConnect is queued, so a handleStopRequest that runs from now on
				// waits for onFinishPushSpeech instead of failing with a connection error.
				mConnected = true;
				executeTask(new Runnable(){
					public void run(){
						handleConnect();
					}
				});
			}
		}
	}
	
	/**
	 * サーバーへのデータの送信完了時に呼ばれる <br>
	 * {@link RecognizerHelper.RecognizerHelperListener}の実装。
	 */
	public void onFinishPushSpeech() {
		synchronized(this){
			// Moves PUSHING to WAIT_COMPLETED and is ignored in any other state.
			if(!setStateIfNotError(STATE_PUSHING, STATE_WAIT_COMPLETED)){
				return;
			}
			executeTask(new Runnable(){
				public void run(){
					handleFinishPushSpeech();
				}
			});
		}
	}
	
	/**
	 * サーバーでの処理完了時に呼ばれる <br>
	 * {@link RecognizerHelper.RecognizerHelperListener}の実装。 <br>
	 * これが呼ばれたら、終了。
	 */
	public void onFinishRecognition() {
		Log.d(TAG, "onCompleted");
		synchronized(this){
			// Completion and onError both claim mFinished with getAndSet; the first to flip it
			// ends the run and the other returns.
			if(mFinished.getAndSet(true)){
				return;
			}
			if(!setStateIfNotError(STATE_WAIT_COMPLETED, STATE_COMPLETED)){
				return;
			}
			
			// Forced, because mFinished is now true and a normal task would be dropped.
			executeTask(true, new Runnable(){
				public void run(){
					handleCompleted();
				}
			});
		}
	}

	/**
	 * サーバーから音声認識結果を受け取ったときに呼ばれる <br>
	 * {@link RecognizerHelper.RecognizerHelperListener}の実装。 <br>
	 * 
	 * @param aNbest 音声認識の結果
	 */
	public void onRecognitionResult(final Nbest aNbest) {
		synchronized(this){
			// Results are passed on only while pushing or waiting for completion; the task is not
			// forced, so results arriving after the run ends are dropped.
			if(!checkErrorAndState(STATE_PUSHING | STATE_WAIT_COMPLETED)){
				return;
			}
			executeTask(new Runnable(){
				public void run(){
					mListener.onResult(aNbest);
				}
			});
		}
	}
	
	/**
	 * エラー発生時に呼ばれる <br>
	 * {@link RecognizerHelper.RecognizerHelperListener}の実装。<br>
	 * 
	 * @param aE 発生したエラーを表すExceptionのオブジェクト。
	 */
	public void onRecognizerError(final Exception aE) {
		Log.d(TAG, "onRecognizerError: "+aE.getMessage());
		onError(aE);
	}
	
	/**
	 * 文の終わりが検出されたときに呼ばれる <br>
	 * {@link SbmFilter.OnVrVadDetectListener}の実装。
	 */
	public void onSentenceEnd() {
	}


	/**
	 * 発話開始が検出したときに呼ばれる <br>
	 * {@link SbmFilter.OnVrVadDetectListener}の実装。
	 */
	public void onDetectVoiceStart() {
		mStartDetected = true;
	}

	/**
	 * 発話終了が検出したときに呼ばれる <br>
	 * {@link SbmFilter.OnVrVadDetectListener}の実装。
	 */
	public void onDetectVoiceEnd() {
		// Stop is requested before mEndDetected is set, and the sentence-timeout check in
		// onRecordVoice reads that flag to choose between error and stop.
		requestStop();
		mEndDetected = true;
	}	
	
	/**
	 * Ends the run with an error at most once: mFinished gates it, setError zeroes the state so
	 * every state check fails, and handleError is queued forced because normal tasks are dropped
	 * once mFinished is true.
	 */
	private void onError(Exception e){
		synchronized(this){
			if(mFinished.getAndSet(true)){
				return;
			}
			if(!setError(e)){
				return;
			}
			executeTask(true, new Runnable(){
				public void run(){
					handleError(e);
				}
			});
		}
	}
	
	// スレッドで実行するタスク（ここから）
	private void handleStopRequest(){

		// Checked again on the event thread, because an error may have zeroed the state between
		// queueing and running.
		if(!checkErrorAndState(STATE_RECORDING | STATE_PUSHING)){
			Log.d(TAG, "ignore stop request");
			return;
		}

		// 録音停止
		mRecorderThread.stop();
		// VAD停止
		stopVoiceBuffer(false);

		// 既に接続完了したかをチェック
		if(mConnected){
			// 接続済みの場合は送信完了の通知を待つ
			mListener.onStopRecording();
			Log.d(TAG, "wait onFinishPushSpeech() callback");
		}else{
			// 接続完了する前に呼ばれた場合はエラー
			onError(new Exception("接続が確立できません"));
		}
	}
	
	/**
	 * Moves RECORDING to PUSHING and starts sending the voice buffer through the helper, but only
	 * if no error or later state came first.
	 */
	private void handleConnect(){
		Log.d(TAG, "handleConnect");
		// 既に終了時の処理の最中の場合は送信処理を行わない
		if(!setStateIfNotError(STATE_RECORDING, STATE_PUSHING)){
			Log.d(TAG, "ignore onConnect event");
			return;
		}
		Log.d(TAG, "start push speech");
		mRecognizerHelper.start(mVoiceBuffer);
	}
	
	private void handleFinishPushSpeech(){
		if(!checkErrorAndState(STATE_WAIT_COMPLETED)){
			return;
		}
		// If the wait for completion cannot be started, the run ends with an error.
		try{
			// 認識処理の完了を非同期で待つ
			mRecognizerHelper.completeAsync(mParameter.getCompleteTimeout());
		}catch(SpeechRecException e){
			onError(e);
		}
	}	

	private void handleCompleted(){
		Log.d(TAG, "handleCompleted");
		// 既に終了時の処理の最中の場合は完了処理を行わない
		if(!setStateIfNotError(STATE_COMPLETED, STATE_STOPPED)){
			Log.d(TAG, "ignore completed event");
			return;
		}

		Log.d(TAG, "finish");
		// 正常終了
		mVoiceBuffer = null;
		mListener.onFinish(null);
	}
	
	private void handleError(Exception aE){
		synchronized(this){
			// After destroy the state stays DESTROYED and no onFinish is sent; otherwise
			// STATE_STOPPED lets start be called again.
			if((mState & STATE_DESTROYED) != 0){
				return;
			}else{
				mState = STATE_STOPPED;
			}
		}
		Log.d(TAG, "finishWithError: "+aE.getMessage());
		// 音声認識停止
		mRecorderThread.stop();
		// A forced stop, unlike the non-forced stop in handleStopRequest.
		stopVoiceBuffer(true);
		// 音声認識ヘルパー停止
		terminateRecognizerHelper();
		mListener.onFinish(aE);
	}
	
	private void handleDestroy(){
		synchronized(this){
			// Shutdown lets this task finish, but executeTask drops every task after it.
			mEventHandler.shutdown();
		}
		stopVoiceBuffer(true);
		terminateRecognizerHelper();
	}
	// スレッドで実行するタスク（ここまで）

	// 以下ユーティリティメソッド
	private boolean checkErrorAndState(int state){
		synchronized(this){
			// The argument is a mask, e.g. 6 accepts RECORDING (2) or PUSHING (4); the zero state
			// left by setError matches nothing.
			if(((mState & ERROR_FLAG) != 0) || ((state & mState) == 0)){
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Checks that the current state is one of allowedState's bits and replaces it with nextState,
	 * all under the lock; otherwise it returns false and leaves the state unchanged.
	 */
	private boolean setStateIfNotError(int allowedState, int nextState){
		synchronized(this){
			if(((mState & ERROR_FLAG) != 0) || ((allowedState & mState) == 0)){
				return false;
			}
			mState = nextState;
			return true;
		}
	}
	
	private boolean setError(Exception e){
		synchronized(this){
			if((mState & ERROR_FLAG) != 0){
				return false;
			}
			// Zeroing the state leaves ERROR_FLAG clear, so a second onError is held back by
			// mFinished instead.
			mState = 0;
		}
		return true;
	}
	
	private void terminateRecognizerHelper(){
		// The field is cleared after destroy, so the next start creates a new helper.
		RecognizerHelper helper = mRecognizerHelper;
		if(helper != null){
			helper.destroy();
			mRecognizerHelper = null;
		}
	}
	
	private void stopVoiceBuffer(boolean aForce){
		VoiceBuffer voiceBuffer = mVoiceBuffer;
		if(voiceBuffer != null){
			voiceBuffer.stop(aForce);
		}
	}
	
	private void executeTask(Runnable r){
		executeTask(false, r);
	}
	
	private void executeTask(boolean forceExecute, Runnable r){
		synchronized(this){
			// Normal tasks are dropped once the run is finished; forced tasks (the end handlers
			// and destroy) still run unless the executor is shut down.
			if(!forceExecute && (((mState & ERROR_FLAG) != 0) || mFinished.get())){
				return;
			}
			if(mEventHandler != null && !mEventHandler.isShutdown()){
				mEventHandler.execute(r);
			}
		}
	}
}
