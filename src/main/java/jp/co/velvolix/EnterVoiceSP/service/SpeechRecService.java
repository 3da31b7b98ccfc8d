/*
 * A bound Android service whose Binder lets one client register a listener and start, stop and
 * release recognition. The service creates a single SpeechRecController lazily, reuses it, and
 * passes its callbacks on to the registered client. mFinished records whether a run is active;
 * once it is true, controller callbacks are dropped and onFinish reaches the client only once per
 * run.
 */
package jp.co.velvolix.EnterVoiceSP.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import speechrec.client.Nbest;

public class SpeechRecService extends Service implements SpeechRecController.SpeechRecListener{

	private static final String TAG = "SpeechRecService";
	

	private final SpeechRecBinder mBinder = new SpeechRecBinder();
	private final Object mLock = new Object();
	private volatile SpeechRecController.SpeechRecListener mCallback = null;
	private SpeechRecController mController = null;
	/**
	 * True while no run is active; set false by a start and true by onFinish or release.
	 */
	private AtomicBoolean mFinished = new AtomicBoolean(true);
	//serviceの終了タイミング
	private boolean mServiceKeepAlive = false;
	
	public class SpeechRecBinder extends Binder{
		public void regist(SpeechRecController.SpeechRecListener callback){
			mCallback = callback;
		}
		
		public void startRecognition(RecognitionParameter parameter){
			handleStartRequest(parameter);
		}
		
		public void stop(){
			handleStopRequest();
		}
		
		public void release(){
			handleRelease();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyController();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	void handleStartRequest(RecognitionParameter parameter){

		Log.d(TAG, "request: start");

		SpeechRecController.SpeechRecListener callback = mCallback;
		// With no client registered, the already-running check is skipped and the start still goes
		// ahead; start throws IllegalStateException if the controller is not in STATE_STOPPED.
		if(callback == null){
			Log.d(TAG, "client not registered");
		}else if(!mFinished.get()){
			Log.d(TAG, "Recognition has already been started. discard request.");
			return;
		}
		
		synchronized(mLock){
			// The controller is created on first start and reused until destroyController.
			if(mController == null){
				mController = new SpeechRecController();
				mController.setSpeechRecListener(this);
			}
			// Read on each start, and used by handleRelease to decide whether to keep the
			// controller.
			mServiceKeepAlive = parameter.getServiceKeepAlive();
			mFinished.set(false);
			mController.start(parameter);
		}
	}

	void handleStopRequest(){
		Log.d(TAG, "request: stop");
		SpeechRecController.SpeechRecListener callback = mCallback;
		if(callback == null){
			Log.d(TAG, "client not registered");
		}else if(mFinished.get()){
			Log.d(TAG, "Recognition has already been stopped. discard request.");
			return;
		}
        synchronized(mLock){
        	if(mController != null){
        		mController.requestStop();
        	}
        }
	}

    void handleRelease(){
    	Log.d(TAG,"handleRelease() mServiceKeepAlive => " + mServiceKeepAlive);
    	mCallback = null;

    	// The controller is destroyed if a run was still active at release or keep-alive is off;
    	// with keep-alive on and no active run, it is kept for the next start.
    	if(!mFinished.getAndSet(true) || !mServiceKeepAlive){
    		destroyController();
    	}
    }
    
    public void onResult(Nbest aResult){
    	if(mFinished.get()){
    		return;
    	}
    	SpeechRecController.SpeechRecListener callback = mCallback;
    	if(callback != null){
    		callback.onResult(aResult);
    	}
    }

    public void onRecord(short[] aSamples){
    	if(mFinished.get()){
    		return;
    	}
    	SpeechRecController.SpeechRecListener callback = mCallback;
    	if(callback != null){
    		callback.onRecord(aSamples);
    	}
    }
    
    public void onStopRecording(){
    	if(mFinished.get()){
    		return;
    	}
    	SpeechRecController.SpeechRecListener callback = mCallback;
    	if(callback != null){
    		callback.onStopRecording();
    	}
    }
    
    public void onFinish(Exception aE){
    	// getAndSet makes sure the client gets onFinish only once per run.
    	if(mFinished.getAndSet(true)){
    		return;
    	}
    	SpeechRecController.SpeechRecListener callback = mCallback;
    	if(callback != null){
    		callback.onFinish(aE);
    	}
    }    
    
    private void destroyController(){
		synchronized(mLock){
			if(mController != null){
				mController.destroy();
				mController = null;
			}
		}
    }
}
