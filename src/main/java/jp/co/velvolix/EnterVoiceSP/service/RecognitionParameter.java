/*
 * Holds the connection, detection, timeout and authentication settings for recognition in one
 * mutable object. An instance starts from the field defaults and can be filled from an Android
 * Bundle or through setters. None of the setters checks its value, so validate() is where
 * consistency is enforced, and its first failing rule throws. copy() and clone() give an
 * independent instance with every field carried over.
 */
package jp.co.velvolix.EnterVoiceSP.service;

import android.os.Bundle;

public class RecognitionParameter implements Cloneable {

	/** ユーザ名称（UT用システム） */
	public static final String PARAM_USER_ID							= "user_id";
	/** サーバアドレス */
	public static final String PARAM_HOST							= "server_address";
	/** ポート番号 */
	public static final String PARAM_PORT = "server_port";
	/** プロキシIPアドレス */
	public static final String PARAM_PROXY_HOST = "proxy_address";
	/** プロキシポート */
	public static final String PARAM_PROXY_PORT = "proxy_port";
	/** 区間検出フラグ */
	public static final String PARAM_DO_VAD = "detection_mode";
	/** ノイズリダクションフラグ */
	public static final String PARAM_DO_NOISE_REDUCTION = "noise_reduction_mode";
	/** 接続タイムアウト */
	public static final String PARAM_CONNECTION_TIMEOUT = "connection_timeout";
	/** 接続リトライ回数 */
	public static final String PARAM_CONNECTION_RETRY_COUNT = "connection_retry_count";
	/** 始端検出のマージン */
	public static final String PARAM_DETECTION_START_MARGIN = "detection_start_margin";
	/** 終端検出のマージン */
	public static final String PARAM_DETECTION_END_MARGIN = "detection_end_margin";
	/** 認識結果受信待ち時間 */
	public static final String PARAM_COMPLETE_TIMEOUT = "complete_timeout";
	/** 音声入力タイムアウト */
	public static final String PARAM_RECORDING_TIMEOUT = "recognition_timeout";
	/** 区間検出時間 */
	public static final String PARAM_SENTENCE_TIMEOUT = "sentence_timeout";
	/** プロキシ用URI */
	public static final String PARAM_WS_PROXY_URI = "ws_proxy_uri";
	/** 認証実行フラグ */
	public static final String PARAM_DO_AUTHENTICATION = "authentication_mode";
	/** 認証用URI */
	public static final String PARAM_AUTHENTICATION_URI = "authentication_uri";
	/** 認証キー */
	public static final String PARAM_API_KEY = "api_key";
	/** SBMモード */
	public static final String PARAM_SBM_MODE = "sbm_mode";
	/** サービスをズーットキープするかどうかフラグ */
	public static final String PARAM_SERVICE_KEEP_ALIVE = "service_keep_alive";
	/** ハードマイクNR有無*/
	public static final String PARAM_HARD_MIC_NR = "hard_mic_nr";
	/** 認識対象設定パラメータ */
	public static final String PARAM_RECOGNITION_TARGET = "recognition_target";
	/** 接続試行間隔 */
	public static final String PARAM_CONNECTION_ATTEMPT_INTERVAL = "connection_attempt_interval";
	/** Vadinfo**/
	public static final String PARAM_VAD_INFO = "vad_info";
	/** VADモデル */
	public static final String PARAM_VAD_MODEL = "vad_model";
	/** SBM使用or未使用 */
	public static final String PARAM_USE_SBM = "use_sbm";

	/**
	 * A null host makes validate() skip the port check entirely. A non-null host requires a port
	 * within 0 to 65535.
	 */
	private String mHost = null;
	/**
	 * -1 means the port is unset, and it fails validate() once a host is given.
	 */
	private int mPort = -1;
	private String mProxyHost = null;
	private int mProxyPort = -1;
	private boolean mServiceKeepAlive = false;
	/**
	 * Both this flag and mDoNoiseReduction default to true, so a freshly built instance fails
	 * validate() until mVadModelPath is set or both flags are cleared.
	 */
	private boolean mDoVad = true;
	private boolean mDoNoiseReduction = true;
	private String mVadInfoPath = null;
	private String mVadModelPath = null;
	private String mRecognitionTarget = null;
	/**
	 * Non-zero defaults here and at the three timeouts below stay in effect when the Bundle omits
	 * the key. Only negative values are rejected.
	 */
	private int mConnectionTimeout = 5000;
	private int mConnectionAttemptInterval = 0;
	private int mConnectionRetryCount = 0;
	private String mUserId = null;
	private int mDivideStartMargin = 0;
	private int mDivideEndMargin = 0;
	private int mCompleteTimeout = 10000;
	private int mRecordingTimeout = 10000;
	private int mSentenceTimeout = 10000;
	private boolean mHardMicNR = false;
	private String mWsProxyUri = null;
	/**
	 * Defaults to true while mApiKey defaults to null, so an unconfigured instance also fails the
	 * API key check in validate().
	 */
	private boolean mDoAuthentication = true;
	private String mAuthenticationUri = null;
	private String mApiKey = null;
	/**
	 * validate() accepts only 0, 1, 2 or 3.
	 */
	private int mSbmMode = 0;
	private boolean mUseSbm = true;//default: true

	public RecognitionParameter() { }

	/**
	 * Each key overrides its default only when containsKey finds it, so a partial Bundle keeps
	 * every other default. A null Bundle returns early, which leaves the object the same as one
	 * from the no-arg constructor. For example, a Bundle holding only "server_address" sets the
	 * host but leaves the port at -1, and validate() then throws the port message.
	 */
	public RecognitionParameter(Bundle parameter) {

		if (parameter == null) { return; }

		if (parameter.containsKey(PARAM_USER_ID)) {
			setUserId(parameter.getString(PARAM_USER_ID));
		}
		if (parameter.containsKey(PARAM_HOST)) {
			setHost(parameter.getString(PARAM_HOST));
		}
		if (parameter.containsKey(PARAM_PORT)) {
			// Bundle.getInt returns 0 when the key holds a value of another type, so a mistyped
			// port passes the range check as 0.
			setPort(parameter.getInt(PARAM_PORT));
		}
		if (parameter.containsKey(PARAM_PROXY_HOST)) {
			setProxyHost(parameter.getString(PARAM_PROXY_HOST));
		}
		if (parameter.containsKey(PARAM_PROXY_PORT)) {
			setProxyPort(parameter.getInt(PARAM_PROXY_PORT));
		}
		if (parameter.containsKey(PARAM_SERVICE_KEEP_ALIVE)) {
			setServiceKeepAlive(parameter.getBoolean(PARAM_SERVICE_KEEP_ALIVE));
		}
		if (parameter.containsKey(PARAM_DO_VAD)) {
			doVad(parameter.getBoolean(PARAM_DO_VAD));
		}
		if (parameter.containsKey(PARAM_DO_NOISE_REDUCTION)) {
			doNoiseReduction(parameter.getBoolean(PARAM_DO_NOISE_REDUCTION));
		}
		if (parameter.containsKey(PARAM_CONNECTION_TIMEOUT)) {
			setConnectionTimeout(parameter.getInt(PARAM_CONNECTION_TIMEOUT));
		}
		if (parameter.containsKey(PARAM_CONNECTION_RETRY_COUNT)) {
			setConnectionRetryCount(parameter.getInt(PARAM_CONNECTION_RETRY_COUNT));
		}
		if (parameter.containsKey(PARAM_DETECTION_START_MARGIN)) {
			setDivideStartMargin(parameter.getInt(PARAM_DETECTION_START_MARGIN));
		}
		if (parameter.containsKey(PARAM_DETECTION_END_MARGIN)) {
			setDivideEndMargin(parameter.getInt(PARAM_DETECTION_END_MARGIN));
		}
		if (parameter.containsKey(PARAM_RECOGNITION_TARGET)) {
			// Assigns the field directly. This has the same effect as setRecognitionTarget.
			this.mRecognitionTarget = parameter.getString(PARAM_RECOGNITION_TARGET);
		}
		if (parameter.containsKey(PARAM_CONNECTION_ATTEMPT_INTERVAL)) {
			setConnectionAttemptInterval(parameter.getInt(PARAM_CONNECTION_ATTEMPT_INTERVAL));
		}
		if (parameter.containsKey(PARAM_VAD_INFO)) {
			setVadInfoPath(parameter.getString(PARAM_VAD_INFO));
		}
		if (parameter.containsKey(PARAM_VAD_MODEL)) {
			setVadModelPath(parameter.getString(PARAM_VAD_MODEL));
		}
		if (parameter.containsKey(PARAM_COMPLETE_TIMEOUT)) {
			setCompleteTimeout(parameter.getInt(PARAM_COMPLETE_TIMEOUT));
		}
		if (parameter.containsKey(PARAM_RECORDING_TIMEOUT)) {
			setRecordingTimeout(parameter.getInt(PARAM_RECORDING_TIMEOUT));
		}
		if (parameter.containsKey(PARAM_SENTENCE_TIMEOUT)) {
			setSentenceTimeout(parameter.getInt(PARAM_SENTENCE_TIMEOUT));
		}
		if (parameter.containsKey(PARAM_HARD_MIC_NR)) {
			// setHardMicNR is private, so within the shown code this Bundle key is the only way to
			// turn the flag on.
			setHardMicNR(parameter.getBoolean(PARAM_HARD_MIC_NR));
		}
		if (parameter.containsKey(PARAM_WS_PROXY_URI)) {
			setWsProxyUri(parameter.getString(PARAM_WS_PROXY_URI));
		}
		if (parameter.containsKey(PARAM_DO_AUTHENTICATION)) {
			doAuthentication(parameter.getBoolean(PARAM_DO_AUTHENTICATION));
		}
		if (parameter.containsKey(PARAM_AUTHENTICATION_URI)) {
			setAuthenticationUri(parameter.getString(PARAM_AUTHENTICATION_URI));
		}
		if (parameter.containsKey(PARAM_API_KEY)) {
			setApiKey(parameter.getString(PARAM_API_KEY));
		}
		if (parameter.containsKey(PARAM_SBM_MODE)) {
			setSbmMode(parameter.getInt(PARAM_SBM_MODE));
		}
		if(parameter.containsKey(PARAM_USE_SBM)) {
			// Written straight to the field. It has the same effect as calling setUseSbm.
			mUseSbm = parameter.getBoolean(PARAM_USE_SBM);
		}
	}

	/**
	 * Checks run in a fixed order and the first violation throws a plain Exception carrying a
	 * Japanese message, so only one problem is reported per call. For example, with port -1, host
	 * set and a null model path, the port message wins. Values are never corrected here.
	 */
	public void validate() throws Exception {

		if (mHost != null) {
			// Both bounds are inclusive, so 0 and 65535 pass.
			if (mPort < 0 || mPort > 65535) {
				throw new Exception("ポート番号が指定されていないか不正な値です");
			}
		}
		// Either detection or noise reduction needs the model path. mVadInfoPath is never checked.
		if (mDoVad || mDoNoiseReduction) {
			if (mVadModelPath == null) {
				throw new Exception("Divideモデルファイルが指定されていません");
			}
		}
		// These non-negative checks allow zero, which is also the default for the interval, the
		// retry count and both margins.
		if (mConnectionAttemptInterval < 0) {
			throw new Exception("接続試行間隔に負の値が指定されています");
		}
		if (mConnectionRetryCount < 0) {
			throw new Exception("接続リトライ回数に0未満の値が指定されています");
		}
		if (mConnectionTimeout < 0) {
			throw new Exception("接続タイムアウト時間に0未満の値が設定されています");
		}
		if (mDivideStartMargin < 0) {
			throw new Exception("始端検出のマージン値に0未満の値が設定されています");
		}
		if (mDivideEndMargin < 0) {
			throw new Exception("終端検出のマージン値に0未満の値が設定されています");
		}
		if (mCompleteTimeout < 0) {
			throw new Exception("認識結果取得タイムアウト時間に0未満の値が設定されています");
		}
		if (mRecordingTimeout < 0) {
			throw new Exception("音声入力タイムアウト時間に0未満の値が設定されています");
		}
		if (mSentenceTimeout < 0) {
			throw new Exception("区間検出時間に0未満の値が設定されています");
		}
		// With the default of 0 this check passes. It fails for a value such as 4 or -1.
		if (mSbmMode < 0 || mSbmMode > 3) {
			throw new Exception("SBMモードに 0 ～ 3 以外の値が設定されています");
		}
		// Only null is rejected, so any non-null key, including an empty one, passes. Clearing
		// mDoAuthentication removes the requirement.
		if (mDoAuthentication && mApiKey == null) {
			throw new Exception("APIキーが指定されていません");
		}
	}

	/**
	 * A public entry point, because clone() is protected and so not callable from unrelated
	 * classes in other packages.
	 */
	public RecognitionParameter copy() {
		return this.clone();
	}

	/**
	 * Builds the copy through the no-arg constructor and assigns each of the 26 fields by hand
	 * instead of calling super.clone(). As a result it never throws CloneNotSupportedException,
	 * but a newly added field keeps its default in copies unless a line is added here. String
	 * fields share references, which is harmless because String is immutable.
	 */
	@Override
	protected RecognitionParameter clone() {

		RecognitionParameter param = new RecognitionParameter();

		param.mHost = this.mHost;
		param.mPort = this.mPort;
		param.mProxyHost = this.mProxyHost;
		param.mProxyPort = this.mProxyPort;
		param.mServiceKeepAlive = this.mServiceKeepAlive;
		param.mDoVad = this.mDoVad;
		param.mDoNoiseReduction = this.mDoNoiseReduction;
		param.mVadInfoPath = this.mVadInfoPath;
		param.mVadModelPath = this.mVadModelPath;
		param.mRecognitionTarget = this.mRecognitionTarget;
		param.mConnectionTimeout = this.mConnectionTimeout;
		param.mConnectionAttemptInterval = this.mConnectionAttemptInterval;
		param.mConnectionRetryCount = this.mConnectionRetryCount;
		param.mUserId = this.mUserId;
		param.mDivideStartMargin = this.mDivideStartMargin;
		param.mDivideEndMargin = this.mDivideEndMargin;
		param.mCompleteTimeout = this.mCompleteTimeout;
		param.mRecordingTimeout = this.mRecordingTimeout;
		param.mSentenceTimeout = this.mSentenceTimeout;
		param.mHardMicNR = this.mHardMicNR;
		param.mWsProxyUri = this.mWsProxyUri;
		param.mDoAuthentication = this.mDoAuthentication;
		param.mAuthenticationUri = this.mAuthenticationUri;
		param.mApiKey = this.mApiKey;
		param.mSbmMode = this.mSbmMode;
		param.mUseSbm = this.mUseSbm;

		return param;
	}

	/**
	 * Plain field accessors with no checks: out-of-range values are stored as given and only
	 * surface when validate() runs.
	 */
	public void setHost(String host) { this.mHost = host; }
	public String getHost() { return this.mHost; }
	public void setPort(int port) { this.mPort = port; }
	public int getPort() { return this.mPort; }
	public void setProxyHost(String host) { mProxyHost = host; }
	public String getProxyHost() { return mProxyHost; }
	public void setProxyPort(int port) { this.mProxyPort = port; }
	public int getProxyPort() { return this.mProxyPort; }
	public void setServiceKeepAlive(boolean keepAlive) { this.mServiceKeepAlive = keepAlive; }
	public boolean getServiceKeepAlive() { return this.mServiceKeepAlive; }
	/**
	 * The same name serves as setter (with an argument) and getter (without one). The same pattern
	 * is used for doNoiseReduction and doAuthentication.
	 */
	public void doVad(boolean flag) { this.mDoVad = flag; }
	public boolean doVad() { return this.mDoVad; }
	public void doNoiseReduction(boolean flag) { this.mDoNoiseReduction = flag; }
	public boolean doNoiseReduction() { return this.mDoNoiseReduction; }
	public void setVadInfoPath(String path) { this.mVadInfoPath = path; }
	public String getVadInfoPath() { return this.mVadInfoPath; }
	public void setVadModelPath(String path) { this.mVadModelPath = path; }
	public String getVadModelPath() { return this.mVadModelPath; }
	public void setRecognitionTarget(String recognitionTarget) { this.mRecognitionTarget = recognitionTarget; }
	public String getRecognitionTarget() { return this.mRecognitionTarget; }
	public void setConnectionTimeout(int timeout) { this.mConnectionTimeout = timeout; }
	public int getConnectionTimeout() { return this.mConnectionTimeout; }
	public void setConnectionAttemptInterval(int interval) { this.mConnectionAttemptInterval = interval; }
	public int getConnectionAttemptInterval() { return this.mConnectionAttemptInterval; }
	public void setConnectionRetryCount(int count) { this.mConnectionRetryCount = count; }
	public int getConnectionRetryCount() { return this.mConnectionRetryCount; }
	public void setUserId(String userId) { this.mUserId = userId; }
	public String getUserId() { return this.mUserId; }
	public void setCompleteTimeout(int completeTimeout) { this.mCompleteTimeout = completeTimeout; }
	public int getCompleteTimeout() { return this.mCompleteTimeout; }
	public void setDivideStartMargin(int margin) { this.mDivideStartMargin = margin; }
	public int getDivideStartMargin() { return this.mDivideStartMargin; }
	public void setDivideEndMargin(int margin) { this.mDivideEndMargin = margin; }
	public int getDivideEndMargin() { return this.mDivideEndMargin; }
	public void setRecordingTimeout(int timeout) { this.mRecordingTimeout = timeout; }
	public int getRecordingTimeout() { return this.mRecordingTimeout; }
	public void setSentenceTimeout(int timeout) { this.mSentenceTimeout = timeout; }
	public int getSentenceTimeout() { return this.mSentenceTimeout; }
	/**
	 * Private, unlike the other setters: outside callers can read this flag but not change it.
	 */
	private void setHardMicNR(boolean flag) { this.mHardMicNR = flag; }
	public boolean getHardMicNR() { return this.mHardMicNR; }
	public void setWsProxyUri(String uri) { this.mWsProxyUri = uri; }
	public String getWsProxyUri() { return this.mWsProxyUri; }
	public void setAuthenticationUri(String uri) { this.mAuthenticationUri = uri; }
	public String getAuthenticationUri() { return this.mAuthenticationUri; }
	public void setApiKey(String key) { this.mApiKey = key; }
	public String getApiKey() { return mApiKey; }
	public void doAuthentication(boolean flag) { this.mDoAuthentication = flag; }
	public boolean doAuthentication() { return this.mDoAuthentication; }
	public void setSbmMode(int mode) { this.mSbmMode = mode; }
	public int getSbmMode() { return this.mSbmMode; }
	/**
	 * The only public way to change mUseSbm after construction, whose default is true. Unlike
	 * mSbmMode, validate() places no constraint on it.
	 */
	public void setUseSbm(boolean flag) { this.mUseSbm = flag; }
	public boolean getUseSbm() {return this.mUseSbm; }
}
