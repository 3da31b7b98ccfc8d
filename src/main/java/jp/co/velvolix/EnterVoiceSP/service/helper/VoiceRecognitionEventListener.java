package jp.co.velvolix.EnterVoiceSP.service.helper;

import speechrec.client.Nbest;

/**
 * サービスとアクティビティ間でやり取りするためのコールバック
 * 認識要求以後に呼ばれる。
 *
 */
public interface VoiceRecognitionEventListener {
    /**
     * サービスへの接続完了を受け取る
     */
    public void onServiceConnected();
    /**
     * 音声認識結果を受け取る
     *
     */
    public void onResult(Nbest result);

    /**
     * 音声データを受け取る。
     * 短時間間隔で呼び出されるので、高速に処理すること。
     * @param buffer
     */
    public void onRecord(short[] buffer);

    /**
     * 録音終了を受け取る
     */
    public void onStopRecording();

    /**
     * 音声認識完了を受け取る。
     * @param error
     */
    public void onFinish(Exception error);
}
