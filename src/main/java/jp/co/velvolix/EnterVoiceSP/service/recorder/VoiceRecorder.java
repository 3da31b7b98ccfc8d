/*
 * Gives every recorder the same one-way lifecycle, INITIALIZED to RECORDING to STOPPED, and checks
 * it before delegating to the subclass's onStart, onRead and onStop. A call out of order throws
 * IllegalStateException, and a stopped recorder can't be started again.
 */
package jp.co.velvolix.EnterVoiceSP.service.recorder;

import java.util.Arrays;

/**
 * 音声入力に対するインターフェースを提供する抽象クラス。
 * このクラスを継承するクラスで音声入力を扱う具体的な実装を行う。
 *
 */
public abstract class VoiceRecorder {

    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_RECORDING = 2;
    private static final int STATE_STOPPED = 3;

    private int state = STATE_INITIALIZED;

    /**
     * 録音を開始する。
     * @throws RecorderException
     */
    public void start() throws RecorderException {
        if (state != STATE_INITIALIZED) {
            throw new IllegalStateException("VoiceRecorder is already started");
        }
        onStart();
        // Set only after onStart succeeds, so a failed start leaves INITIALIZED and a later stop()
        // throws instead of closing what never opened.
        state = STATE_RECORDING;
    }

    /**
     * 録音された音声データを読み込む。
     * @param buffer
     * @return 実際に読み込まれたサンプル数。
     * @throws RecorderException
     */
    public int read(short[] buffer) throws RecorderException {
        if (state != STATE_RECORDING) {
            throw new IllegalStateException("VoiceRecorder is not recording.");
        }
        int nread = onRead(buffer);

        // bufferの余っている部分は0で埋める
        if (nread < buffer.length && nread > 0) {
            Arrays.fill(buffer, nread, buffer.length, (short) 0);
        }
        return nread;
    }

    /**
     * 録音を停止する。
     * @throws RecorderException
     */
    public void stop() throws RecorderException {
        if (state != STATE_RECORDING) {
            throw new IllegalStateException("VoiceRecorder is not recording");
        }
        onStop();
        state = STATE_STOPPED;
    }

    /**
     * サブクラスは、録音を開始するための処理を実装すること。
     * @throws RecorderException 録音を開始できなかった場合にスローされる。
     */
    protected abstract void onStart() throws RecorderException;

    /**
     * サブクラスは録音された音声データを読み込むための処理を実装すること
     */
    protected abstract int onRead(short[] buffer) throws RecorderException;

    /**
     * サブクラスは録音を停止する処理を実装すること。
     */
    protected abstract void onStop() throws RecorderException;

    @Override
    protected void finalize() throws Throwable {
        try {
            // A recorder collected while still recording is stopped here, so its device or file is
            // released.
            if (state == STATE_RECORDING) {
                stop();
            }
        } finally {
            super.finalize();
        }
    }
}
