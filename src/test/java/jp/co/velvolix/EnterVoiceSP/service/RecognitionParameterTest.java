/*
 * Checks RecognitionParameter without a server. One test fills a Bundle with every key, builds a
 * parameter from it, copies it and reads each value back through its getter. The other starts from
 * a parameter that passes validate() and breaks one rule at a time, comparing the exception
 * message. valid() and assertInvalid() give each case a fresh parameter, so changes never build up
 * from one case to the next.
 */
package jp.co.velvolix.EnterVoiceSP.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecognitionParameterTest {

	@Test
	public void bundleKeysSetEveryFieldAndCopyKeepsThem() {
		Bundle bundle = new Bundle();
		// Every string key gets its own name plus "!", so a getter that reads the wrong key
		// returns a different text and its assertion below fails.
		String[] strings = { RecognitionParameter.PARAM_USER_ID, RecognitionParameter.PARAM_HOST,
				RecognitionParameter.PARAM_PROXY_HOST, RecognitionParameter.PARAM_RECOGNITION_TARGET,
				RecognitionParameter.PARAM_VAD_INFO, RecognitionParameter.PARAM_VAD_MODEL,
				RecognitionParameter.PARAM_WS_PROXY_URI, RecognitionParameter.PARAM_AUTHENTICATION_URI,
				RecognitionParameter.PARAM_API_KEY };
		for (String key : strings) {
			bundle.putString(key, key + "!");
		}
		String[] ints = { RecognitionParameter.PARAM_PORT, RecognitionParameter.PARAM_PROXY_PORT,
				RecognitionParameter.PARAM_CONNECTION_TIMEOUT, RecognitionParameter.PARAM_CONNECTION_RETRY_COUNT,
				RecognitionParameter.PARAM_DETECTION_START_MARGIN, RecognitionParameter.PARAM_DETECTION_END_MARGIN,
				RecognitionParameter.PARAM_COMPLETE_TIMEOUT, RecognitionParameter.PARAM_RECORDING_TIMEOUT,
				RecognitionParameter.PARAM_SENTENCE_TIMEOUT, RecognitionParameter.PARAM_SBM_MODE,
				RecognitionParameter.PARAM_CONNECTION_ATTEMPT_INTERVAL };
		// Values 101, 102 and so on differ per key, so swapped int keys are caught. The key order
		// here must match the getter order in intValues.
		for (int i = 0; i < ints.length; i++) {
			bundle.putInt(ints[i], 101 + i);
		}
		// each flag the other way round from its default
		bundle.putBoolean(RecognitionParameter.PARAM_SERVICE_KEEP_ALIVE, true);
		bundle.putBoolean(RecognitionParameter.PARAM_HARD_MIC_NR, true);
		bundle.putBoolean(RecognitionParameter.PARAM_DO_VAD, false);
		bundle.putBoolean(RecognitionParameter.PARAM_DO_NOISE_REDUCTION, false);
		bundle.putBoolean(RecognitionParameter.PARAM_DO_AUTHENTICATION, false);
		bundle.putBoolean(RecognitionParameter.PARAM_USE_SBM, false);

		// Reading from copy() rather than the constructed parameter checks both the Bundle
		// constructor and that the copy carries every field.
		RecognitionParameter p = new RecognitionParameter(bundle).copy();
		String[] stringValues = { p.getUserId(), p.getHost(), p.getProxyHost(), p.getRecognitionTarget(),
				p.getVadInfoPath(), p.getVadModelPath(), p.getWsProxyUri(), p.getAuthenticationUri(), p.getApiKey() };
		for (int i = 0; i < strings.length; i++) {
			assertEquals(strings[i] + "!", stringValues[i]);
		}
		int[] intValues = { p.getPort(), p.getProxyPort(), p.getConnectionTimeout(), p.getConnectionRetryCount(),
				p.getDivideStartMargin(), p.getDivideEndMargin(), p.getCompleteTimeout(), p.getRecordingTimeout(),
				p.getSentenceTimeout(), p.getSbmMode(), p.getConnectionAttemptInterval() };
		for (int i = 0; i < ints.length; i++) {
			// The key is the assertion message, so a failure names the key whose value went
			// astray.
			assertEquals(ints[i], 101 + i, intValues[i]);
		}
		assertTrue(p.getServiceKeepAlive() && p.getHardMicNR());
		assertFalse(p.doVad() || p.doNoiseReduction() || p.doAuthentication() || p.getUseSbm());
	}

	@Test
	public void validateThrowsForEachBrokenRule() throws Exception {
		// The defaults plus a model path and an API key pass, with no host set. The next line
		// shows that setting a host with the default port already fails.
		valid().validate();
		String port = "ポート番号が指定されていないか不正な値です";
		assertInvalid(p -> p.setHost("host"), port);
		// 65536 fails here while 65535 passes at the end, so 65535 is the highest port accepted.
		assertInvalid(p -> { p.setHost("host"); p.setPort(65536); }, port);
		assertInvalid(p -> p.setVadModelPath(null), "Divideモデルファイルが指定されていません");
		// Turning VAD off alone is not enough: noise reduction is still on by default and still
		// needs the model.
		assertInvalid(p -> { p.setVadModelPath(null); p.doVad(false); }, "Divideモデルファイルが指定されていません");
		assertInvalid(p -> p.setConnectionAttemptInterval(-1), "接続試行間隔に負の値が指定されています");
		assertInvalid(p -> p.setConnectionRetryCount(-1), "接続リトライ回数に0未満の値が指定されています");
		assertInvalid(p -> p.setConnectionTimeout(-1), "接続タイムアウト時間に0未満の値が設定されています");
		assertInvalid(p -> p.setDivideStartMargin(-1), "始端検出のマージン値に0未満の値が設定されています");
		assertInvalid(p -> p.setDivideEndMargin(-1), "終端検出のマージン値に0未満の値が設定されています");
		assertInvalid(p -> p.setCompleteTimeout(-1), "認識結果取得タイムアウト時間に0未満の値が設定されています");
		assertInvalid(p -> p.setRecordingTimeout(-1), "音声入力タイムアウト時間に0未満の値が設定されています");
		assertInvalid(p -> p.setSentenceTimeout(-1), "区間検出時間に0未満の値が設定されています");
		// Both 4 and -1 fail, which bounds the mode to 0 through 3.
		assertInvalid(p -> p.setSbmMode(4), "SBMモードに 0 ～ 3 以外の値が設定されています");
		assertInvalid(p -> p.setSbmMode(-1), "SBMモードに 0 ～ 3 以外の値が設定されています");
		assertInvalid(p -> p.setApiKey(null), "APIキーが指定されていません");

		// no model without VAD and noise reduction, no key without authentication
		RecognitionParameter p = valid();
		p.setHost("host");
		p.setPort(65535);
		p.setVadModelPath(null);
		p.doVad(false);
		p.doNoiseReduction(false);
		p.setApiKey(null);
		p.doAuthentication(false);
		// With every feature that needs them switched off, the same nulls pass.
		p.validate();
	}

	private static RecognitionParameter valid() {
		RecognitionParameter parameter = new RecognitionParameter();
		parameter.setVadModelPath("model");
		parameter.setApiKey("key");
		return parameter;
	}

	private static void assertInvalid(Consumer<RecognitionParameter> change, String message) {
		RecognitionParameter parameter = valid();
		change.accept(parameter);
		// Any Exception type is accepted and only the message is compared, so a changed message
		// text must be changed here too.
		assertEquals(message, assertThrows(Exception.class, parameter::validate).getMessage());
	}
}
