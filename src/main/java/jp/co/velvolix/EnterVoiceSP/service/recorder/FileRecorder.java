/*
 * Replays a raw file of 16-bit samples at real-time pace in place of a microphone. onStart opens
 * it, each onRead copies the next chunk through a reusable byte buffer and then sleeps for its
 * playing time, and onStop closes it.
 */
package jp.co.velvolix.EnterVoiceSP.service.recorder;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;

/**
 * 録音済みの音声ファイルから読み込むためのレコーダー。
 *
 */
public class FileRecorder extends VoiceRecorder {

    private final String mFilePath;
    private FileInputStream mInput;
    private FileChannel mChannel;
    private ByteBuffer mBuffer = null;
    private ShortBuffer mInputBuffer = null;

    /**
     * 録音済みの音声ファイルから読み込むためのレコーダーを作成する。
     * @param filePath 入力元のファイルのパス名
     */
    public FileRecorder(String filePath) {
        if (filePath == null) {
            throw new NullPointerException();
        }
        mFilePath = filePath;
    }

    @Override
    protected void onStart() throws RecorderException {
        try {
            mInput = new FileInputStream(mFilePath);
        } catch (FileNotFoundException e) {
            throw new RecorderException("ファイルのオープンに失敗しました(" + mFilePath + ")");
        }
        mChannel = mInput.getChannel();
    }

    @Override
    protected int onRead(short[] buffer) throws RecorderException {
        // The byte buffer is rebuilt only when the requested sample count changes, at two bytes
        // per sample, read in the device's native byte order. For example, 320 samples use 640
        // bytes.
        if (mBuffer == null || mBuffer.capacity() != buffer.length * 2) {
            mBuffer = ByteBuffer.allocate(buffer.length * 2);
            mBuffer.order(ByteOrder.nativeOrder());
            mInputBuffer = mBuffer.asShortBuffer();
        }
        // Rewinding both views resets position to 0, so each read fills the byte buffer from its
        // start and the samples are copied from its first element.
        mBuffer.rewind();
        mInputBuffer.rewind();

        int nread = 0;
        try {
            nread = mChannel.read(mBuffer);
        } catch (IOException e) {
            throw new RecorderException(e.getMessage());
        }
        // End of file gives 0 samples, which RecorderThread treats as end of input.
        if (nread == -1) {
            return 0;
        }

        if (nread % 2 != 0) {
            throw new RecorderException("音声サンプルが16bitでありません");
        }
        mInputBuffer.get(buffer, 0, nread / 2);

        // リアルタイムの処理速度を出すためにハック。
        // 再生時間分の長さをsleepする。
        if (nread > 0) {
            try {
                // nread(Bytes) / 2(Bytes per Sample) / 16(Samples per 1msec.) -> msec
                Thread.sleep(nread / 2 / 16);
            } catch (InterruptedException e) {
                return 0;
            }
        }
        return nread / 2;
    }

    @Override
    protected void onStop() throws RecorderException {
        try {
            mInput.close();
        } catch (IOException e) {
            throw new RecorderException("ファイルのクローズに失敗しました(" + mFilePath + ")");
        }
    }
}
