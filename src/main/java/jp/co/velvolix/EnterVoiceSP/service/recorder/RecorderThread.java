/*
 * Runs a VoiceRecorder on its own thread and hands its audio to an OnRecordVoiceListener in
 * 320-sample chunks. run() reads until stopped, refused by the listener, out of input or failing,
 * then stops the recorder and reports through onFinishRecording. The volatile mRecording flag is
 * the signal shared between callers and that thread.
 */
package jp.co.velvolix.EnterVoiceSP.service.recorder;

import android.util.Log;

/**
 * 録音スレッド
 *
 */
public class RecorderThread implements Runnable  {

    private static final String TAG = "RecorderThread";

    /**
     * At 16 samples per millisecond, as the log below assumes, 320 samples are 20 ms of audio.
     */
    public static final int SAMPLES_PER_READ = 320;

    private VoiceRecorder mVoiceRecorder;
    private OnRecordVoiceListener mListener;
    private Thread mThread = null;
    private volatile boolean mRecording;

    /**
     * コンストラクタ
     */
    public RecorderThread() {
    	super();
    }

    /**
     * コールバック関数リスナーを設定する
     *
     */
    public void setOnRecordVoiceListener(OnRecordVoiceListener l) {
        mListener = l;
    }

    /**
     * 録音を開始する。
     *
     * @param voiceRecorder
     */
    public void start(VoiceRecorder voiceRecorder) {
        synchronized (this) {
            if (mRecording) {
                throw new IllegalStateException("既に録音開始しています");
            }
            mVoiceRecorder = voiceRecorder;
            mThread = new Thread(this);
            mRecording = true;
            mThread.start();
        }
    }

    /**
     * 録音を終了する。
     *
     * 録音スレッド以外から呼び出された場合は、録音スレッドの終了を待つ。
     * 録音が完了して呼び出し側のコールバックが呼ばれた後に呼び出した場合は何もしない。
     */
    public void stop() {
        synchronized (this) {
            if (!mRecording) {
                return;
            }
            mRecording = false;
        }

        // Joining is skipped on the recording thread itself, for example when a listener callback
        // calls stop(), because a thread joining itself would wait forever.
        if (Thread.currentThread() != mThread) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        Log.d(TAG, "stop(): OK");
    }

    /**
     * Clears the flag before the callback, so a later stop() returns at once instead of joining a
     * finished thread.
     */
    private void onFinish(RecorderException error) {
        synchronized (this) {
            mRecording = false;
        }

        mListener.onFinishRecording(error);
    }

    @Override
    public void run() {

        int totalRead = 0;

        boolean continueReading = true;
        RecorderException error = null;
        try {
            mVoiceRecorder.start();
        } catch (RecorderException e) {
            // 開始に失敗した場合はここで終了
            onFinish(e);
            // The recorder never reached recording, so its stop() is not called, since that would
            // throw IllegalStateException.
            return;
        }

        while (mRecording && continueReading) {
            // A new array per chunk, so the listener may keep the one it was given.
            short[] shorts = new short[SAMPLES_PER_READ];
            try {
                int nread = mVoiceRecorder.read(shorts);
                if (nread == 0) {
                    break;
                }

                totalRead += nread;

                if (!mListener.onRecordVoice(shorts)) {
                    continueReading = false;
                }
            } catch (RecorderException e) {
                error = e;
                break;
            }
        }

        try {
            mVoiceRecorder.stop();
        } catch (RecorderException e) {
            // A read failure outranks a stop failure; the first error is the one reported.
            if (error == null) {
                error = e;
            }
        }

        // 読み込んだデータ量を出力する
        Log.d(TAG, "RecorderThread read " + (totalRead * 2)
                + "bytes(" + (totalRead / 16) + "msec)");
        onFinish(error);
    }

    /**
     * 録音スレッドのコールバックリスナ
     *
     */
    public interface OnRecordVoiceListener {
        /**
         * 録音した音声データ出力時の処理
         *
         * @param shorts レコードした声(16bit)
         * @return true:録音継続、false:中断
         */
        public boolean onRecordVoice(short[] shorts);

        /**
         * 録音完了通知
         *
         * @param error null以外なら録音エラー、nullなら録音正常終了
         */
        public void onFinishRecording(RecorderException error);
    }
}
