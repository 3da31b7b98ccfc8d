/*
 * Captures 16 kHz mono 16-bit microphone audio through AudioRecord from the voice-recognition
 * source. onStart creates and starts the recorder, switching the platform noise suppressor on or
 * off from mHardMicNR. onRead blocks until the caller's array is full, and onStop releases the
 * suppressor and then the recorder.
 */
package jp.co.velvolix.EnterVoiceSP.service.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

/**
 * マイクへの入力を扱うレコーダー。
 * 
 */
public class MicRecorder extends VoiceRecorder {
	static final String TAG = "MicRecorder";

    private final int mAudioSource;
    private AudioRecord mAudioRecord;
    private NoiseSuppressor mNoiseSuppressor;
    private boolean mHardMicNR = false;

    /**
     * マイクから入力された音声を読み込むレコーダーを作成する。
     */
    public MicRecorder() {
        mAudioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
    }

    @Override
    protected void onStart() throws RecorderException {
        // 16kHz・モノラル・16bit、バッファは30秒分
        mAudioRecord = new AudioRecord(mAudioSource, 16000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 30 * 16000 * 2);
        // The buffer size is in bytes: 30 × 16000 samples × 2 bytes = 960000. Settings the device
        // can't open leave the recorder uninitialized, which becomes a RecorderException.
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new RecorderException("マイクデバイスの初期化に失敗しました");
        }

        // スマホ用のノイズキャンセル処理
        Log.d(TAG,"Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
        // NoiseSuppressor exists only from API level 16 (JELLY_BEAN), so older devices skip it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	Log.d(TAG,"NoiseSuppressor.isAvailable(): " + NoiseSuppressor.isAvailable());
	        if(NoiseSuppressor.isAvailable()) {
	        	Log.d(TAG,"mHardMicNR: " + mHardMicNR);
	        	mNoiseSuppressor = NoiseSuppressor.create(mAudioRecord.getAudioSessionId());
	            // Set either way, so false turns the suppressor off instead of keeping its initial
	            // state. create() gives null when the suppressor can't be made for this session.
	            if (mNoiseSuppressor != null) {
	                mNoiseSuppressor.setEnabled(mHardMicNR);
	            }
	        }
        }

        mAudioRecord.startRecording();
    }

    @Override
    protected int onRead(short[] buffer) {
        if (buffer == null) {
            throw new NullPointerException();
        }

        int total = 0;
        while (total < buffer.length) {
            // AudioRecord.read blocks and may return fewer samples than asked, so the loop resumes
            // at total until the array is full.
            int nread = mAudioRecord.read(buffer, total, buffer.length - total);
            // An error code or nothing read ends the read with what was read so far.
            if (nread <= 0) {
                break;
            }
            total += nread;
        }
        return total;
    }

    @Override
    protected void onStop() {
        if (mNoiseSuppressor != null) {
            mNoiseSuppressor.release();
            mNoiseSuppressor = null;
        }
        mAudioRecord.stop();
        mAudioRecord.release();
        mAudioRecord = null;
    }

    /**
     * Takes effect only for a later start(), because onStart reads the flag once when setting up
     * the suppressor.
     */
    public void setHardMicNR(boolean enable) {
    	mHardMicNR = enable;
    }
}
