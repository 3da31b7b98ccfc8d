/*
 * Wraps a bound connection to SpeechRecService behind a state machine kept in mState. connect()
 * starts and binds the service and moves to CONNECTING. SpeechRecConnection registers
 * RecognitionEventHandler on the binder and moves to CONNECTED. startRecognition() moves to
 * WAIT_FINISH, and the handler's onFinish returns to CONNECTED, so recognitions can repeat.
 * Service events reach the caller's listener only through the handler, which drops them outside
 * WAIT_FINISH. close() moves to CLOSED for good, because connect() accepts only INITIALIZED.
 */
package jp.co.velvolix.EnterVoiceSP.service.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import jp.co.velvolix.EnterVoiceSP.service.RecognitionParameter;
import jp.co.velvolix.EnterVoiceSP.service.SpeechRecController;
import jp.co.velvolix.EnterVoiceSP.service.SpeechRecService;

import speechrec.client.Nbest;

/**
 * 音声認識サービスを扱うためのヘルパークラス。
 *
 */
public class SpeechRecServiceHelper {
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;
    private static final int STATE_WAIT_FINISH = 4;
    private static final int STATE_CLOSED = 5;

    private final RecognitionEventHandler mRecognitionEventHandler = new RecognitionEventHandler();
    private SpeechRecService.SpeechRecBinder mService;

    private Context mContext;
    private SpeechRecConnection mConnection;

    VoiceRecognitionEventListener mCallback;
    /**
     * Volatile because the event handler reads it without the lock, possibly on another thread;
     * every write happens under the lock on this helper.
     */
    volatile int mState = STATE_INITIALIZED;

    public SpeechRecServiceHelper() {
    }

    /**
     * サービスへの接続を開始する。
     * 接続にはサービスの起動が含まれるので完了までに時間がかかる。
     * サービスへの接続が完了するとコールバックonServiceConnectedが呼び出される。
     *
     * @param context アプリケーションのコンテキスト
     * @param callback コールバックリスナ
     */
    public void connect(Context context, VoiceRecognitionEventListener callback) {
        if (context == null || callback == null) {
            throw new NullPointerException();
        }

        // The check and the move to CONNECTING are one locked step, so a second connect(), even
        // from another thread, gets IllegalStateException instead of binding twice.
        synchronized (this) {
            if (mState != STATE_INITIALIZED) {
                throw new IllegalStateException();
            }
            mState = STATE_CONNECTING;
        }

        mContext = context;
        mCallback = callback;

        Intent intent = new Intent(context, SpeechRecService.class);
        mConnection = new SpeechRecConnection();
        context.startService(intent);
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void startRecognition(Bundle parameter) {
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                throw new IllegalStateException();
            }

            RecognitionParameter recognitionParameter = new RecognitionParameter(parameter);
            // WAIT_FINISH is set before the service call and under the same lock. Events sent as
            // soon as recognition begins therefore already pass the handler's check, and an
            // onFinish from another thread waits until the state is set.
            mState = STATE_WAIT_FINISH;
            mService.startRecognition(recognitionParameter);
        }
    }

    /**
     * After close() this returns quietly; otherwise only a running recognition can be stopped. The
     * state stays WAIT_FINISH, and the return to CONNECTED comes from the service's onFinish.
     */
    public void stopRecognition() {
        synchronized (this) {
            if (mState == STATE_CLOSED) {
                return;
            }
            if (mState != STATE_WAIT_FINISH) {
                throw new IllegalStateException();
            }
            mService.stop();
        }
    }

    public void close() {
        // 閉じる準備
        int previousState;
        synchronized (this) {
            previousState = mState;
            if (mState != STATE_INITIALIZED && mState != STATE_CLOSED) {
                // Moving to CLOSED first makes the handler drop every later event, so the caller
                // gets no callback after close() and a late onFinish can't return the helper to
                // CONNECTED.
                mState = STATE_CLOSED;
            } else {
                return;
            }
        }

        if (previousState == STATE_CONNECTING) {
            // Serviceの初期化が終わっていないため，SpeechRecConnectionでServiceが閉じられるのを待つ
            // Serviceとの接続が完了した時点でmStateはSTATE_CLOSEDなので，閉じる処理が始まる
            return;
        }
        else {
            // Serviceとの接続が完了してるので，ここで閉じる
            mService.release();
            mContext.unbindService(mConnection);
        }
    }

    private class RecognitionEventHandler implements SpeechRecController.SpeechRecListener {
        @Override
        public void onResult(Nbest result) {
            if (mState != STATE_WAIT_FINISH) {
                return;
            }

            mCallback.onResult(result);
        }

        @Override
        public void onRecord(short[] buffer) {
            if (mState != STATE_WAIT_FINISH) {
                return;
            }

            mCallback.onRecord(buffer);
        }

        @Override
        public void onFinish(Exception error) {
            synchronized (SpeechRecServiceHelper.this) {
                if (mState != STATE_WAIT_FINISH) {
                    return;
                }

                // 終了待ち状態を解除して，サービスの接続準備完了状態に戻す
                mState = STATE_CONNECTED;
            }
            // The listener runs outside the lock and after the state is back to CONNECTED, so it
            // can call startRecognition() again from inside onFinish.
            mCallback.onFinish(error);
        }

        @Override
        public void onStopRecording() {

            if (mState != STATE_WAIT_FINISH) {
                return;
            }

            mCallback.onStopRecording();

        }
    }

    // サービスの開始のためのコネクションのコールバック
    // 接続先に依存した処理はこの中で行う
    private class SpeechRecConnection implements ServiceConnection {

        public SpeechRecConnection() {
           }
        // サービス開始が完了した時
        // 音声認識処理の初期化を行う
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (SpeechRecServiceHelper.this) {
                if (mState == STATE_CLOSED) {
                    //接続しているが，すでに終了要求が出されている場合

                    mContext.unbindService(mConnection);
                    return;
                }

                // この時点でmState == STATE_CONNECTING

                mService = (SpeechRecService.SpeechRecBinder) service;
                mService.regist(mRecognitionEventHandler);

                // Set only after the listener is registered, so startRecognition never reaches a
                // service without the handler. The same lock as the check keeps a close() in
                // between from being overwritten.
                mState = STATE_CONNECTED;
            }

            // Called outside the lock after CONNECTED is set, and not at all when close() came
            // first, so the listener may start recognition from here.
            mCallback.onServiceConnected();
        }
    
        public void onServiceDisconnected(ComponentName name) {
        }
    }
    
}
