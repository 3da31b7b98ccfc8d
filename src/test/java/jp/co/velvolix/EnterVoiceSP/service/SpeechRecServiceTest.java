/*
 * Runs whole recognitions the way an app does: through Client and the bound service, against
 * StandInServer. Each test checks what reached the server through the packets and bytes fields the
 * server writes into its result. Audio comes from pcm() files or, via ShadowAudioRecord, from
 * Device. Audio is counted in 20 ms frames of 70 bytes each, so byte totals are frame counts times
 * 70.
 */
package jp.co.velvolix.EnterVoiceSP.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import speechrec.client.SpeechRecException;
import speechrec.client.StandInServer;

/** Recognitions run as a client runs them: through SpeechRecServiceHelper and the bound service. */
public class SpeechRecServiceTest extends ServiceTestCase {

	/** Keeps what each NoiseSuppressor was enabled as, or makes none for the session when told to. */
	@Implements(NoiseSuppressor.class)
	public static class ShadowKeptNoiseSuppressor extends ShadowAudioEffect {
		/**
		 * Static, so the tests can read and set them. sFails makes the constructor throw, so that
		 * no suppressor is made for the session.
		 */
		static final List<Boolean> sEnabled = new ArrayList<>();
		static boolean sFails = false;
		@RealObject
		NoiseSuppressor mReal;

		@Implementation
		protected void __constructor__(int audioSession) {
			if (sFails) {
				throw new UnsupportedOperationException();
			}
			// Otherwise the real NoiseSuppressor constructor runs as usual.
			Shadow.invokeConstructor(NoiseSuppressor.class, mReal, ReflectionHelpers.ClassParameter.from(int.class, audioSession));
		}

		@Override
		@Implementation
		protected int native_setEnabled(boolean enabled) {
			// Records each enable or disable before passing it on to the base shadow.
			sEnabled.add(enabled);
			return super.native_setEnabled(enabled);
		}
	}

	/** The microphone: real-time reads of silence, and an error after the given number of reads. */
	static class Device implements ShadowAudioRecord.AudioRecordSource {
		final int mReadsBeforeError;
		int mReads = 0;

		Device(int readsBeforeError) {
			mReadsBeforeError = readsBeforeError;
		}

		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
			try {
				// Sleeps size / 16 ms at 16 samples per ms, so a 320-sample read takes 20 ms, as a
				// microphone would.
				Thread.sleep(size / 16);
			} catch (InterruptedException e) {
				return 0;
			}
			// Reads 1 to mReadsBeforeError return the full size without touching data; every later
			// read returns ERROR_INVALID_OPERATION.
			return ++mReads > mReadsBeforeError ? AudioRecord.ERROR_INVALID_OPERATION : size;
		}
	}

	@Test
	public void connectAndHelperStateChecks() {
		Client client = new Client();
		client.mHelper.connect(mApp, client);
		// Before the main looper runs, the binding is not complete, so startRecognition throws.
		assertThrows(IllegalStateException.class, () -> client.mHelper.startRecognition(params()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList("connected"), client.mEvents);
		// stopRecognition throws while no recognition is running, but after close() it returns
		// quietly.
		assertThrows(IllegalStateException.class, client.mHelper::stopRecognition);
		client.mHelper.close();
		client.mHelper.stopRecognition();
		assertThrows(IllegalStateException.class, () -> client.mHelper.startRecognition(params()));
		// A closed helper cannot be connected again.
		assertThrows(IllegalStateException.class, () -> client.mHelper.connect(mApp, client));

		// closed before the binding completes: never connected
		Client early = new Client();
		early.mHelper.connect(mApp, early);
		// Closing before the looper runs means onServiceConnected is never called.
		early.mHelper.close();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(early.mEvents.isEmpty());
	}

	@Test
	public void recognizesFileAsSpeexPacketsOfTwelveFrames() throws Exception {
		Client client = new Client().connect();
		assertNull(client.recognize(fileParams(500, 8000)));
		// 500 ms in 20 ms chunks gives 25 onRecord calls.
		assertEquals(25, client.mRecords.get());
		assertEquals(Arrays.asList("stop", "result", "finish"), client.mEvents);
		// 25 frames of 70 bytes: two packets of 12 and the one left flushed at the end
		assertEquals("3", client.result("packets"));
		assertEquals("1750", client.result("bytes"));
	}

	@Test
	@Config(shadows = ShadowKeptNoiseSuppressor.class)
	public void recognizesMicrophoneWithHardwareNoiseSuppressor() throws Exception {
		// Registers a noise-suppression effect so that one is reported as available when
		// PARAM_HARD_MIC_NR asks for it.
		ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_NS.toString(),
				UUID.randomUUID().toString(), AudioEffect.EFFECT_PRE_PROCESSING, "ns", "test"));
		// With Integer.MAX_VALUE reads allowed before an error, this device never fails.
		ShadowAudioRecord.setSource(new Device(Integer.MAX_VALUE));
		Bundle parameter = params();
		parameter.putBoolean(RecognitionParameter.PARAM_HARD_MIC_NR, true);
		parameter.putInt(RecognitionParameter.PARAM_RECORDING_TIMEOUT, 500);
		Client client = new Client().connect();
		assertNull(client.recognize(parameter));
		// the 25th chunk reaches the timeout and is not passed on
		assertEquals(24, client.mRecords.get());
		assertEquals(String.valueOf(24 * 70), client.result("bytes"));
		// The suppressor was made once and enabled once, with true.
		assertEquals(Collections.singletonList(true), ShadowKeptNoiseSuppressor.sEnabled);

		// no suppressor for the session, and a device that fails after 10 reads: what was read is sent
		ShadowKeptNoiseSuppressor.sFails = true;
		ShadowAudioRecord.setSource(new Device(10));
		assertNull(client.recognize(parameter));
		// Reads 1 to 10 succeed and the 11th fails, which ends the recording without an error
		// being reported.
		assertEquals(10, client.mRecords.get());
		assertEquals(String.valueOf(10 * 70), client.result("bytes"));
	}

	@Test
	public void stopOnRequestSendsWhatWasRecorded() throws Exception {
		Client client = new Client().connect();
		client.start(fileParams(3000, 8000));
		// Waits until 20 chunks, 400 ms, have been read before asking to stop. The 3000 ms file
		// holds 150 chunks, so fewer than 100 shows that the stop cut the recording short.
		while (client.mRecords.get() < 20) {
			Thread.sleep(10);
		}
		client.mHelper.stopRecognition();
		assertNull(client.await());
		assertEquals(Arrays.asList("stop", "result", "finish"), client.mEvents);
		int records = client.mRecords.get();
		assertTrue(records < 100);
		// Every recorded chunk is sent, no more and no less.
		assertEquals(String.valueOf(records * 70), client.result("bytes"));
	}

	@Test
	public void sbmSendsOnlySpeechAndStopsAtItsEnd() throws Exception {
		Bundle parameter = fileParams(300, 0, 400, 8000, 1200, 0);
		// Removing DO_VAD lets its default apply, which the flag test in RecognitionParameterTest
		// shows is on.
		parameter.remove(RecognitionParameter.PARAM_DO_VAD);
		parameter.putString(RecognitionParameter.PARAM_VAD_MODEL, newFile("model"));
		parameter.putInt(RecognitionParameter.PARAM_SBM_MODE, 3);
		Client client = new Client().connect();
		assertNull(client.recognize(parameter));
		assertTrue(client.mEvents.contains("stop"));
		// The segments are 15 silent, 20 tone and 60 silent chunks, 95 in all, so fewer reads than
		// 95 shows that recording stopped at the end of speech. The 18 below is the 20 tone frames
		// less the two before the start.
		assertTrue(client.mRecords.get() < 95);
		// from the third tone frame, where the start is found, to the 25th silent frame
		assertEquals(String.valueOf((18 + 25) * 70), client.result("bytes"));
	}

	@Test
	public void timeoutsAreErrorsOnlyWhenVadMissesTheSpeech() throws Exception {
		Client client = new Client().connect();
		Bundle parameter = fileParams(800, 0);
		parameter.remove(RecognitionParameter.PARAM_DO_VAD);
		parameter.putString(RecognitionParameter.PARAM_VAD_MODEL, newFile("model"));
		parameter.putInt(RecognitionParameter.PARAM_RECORDING_TIMEOUT, 300);
		// 800 ms of silence with a 300 ms recording timeout: VAD finds no speech, so the timeout
		// is reported as the no-voice error.
		assertEquals("音声が聞こえません", client.message(parameter));

		parameter.putString(RecognitionParameter.PARAM_RECOGNITION_TARGET, pcm(1000, 8000));
		parameter.putInt(RecognitionParameter.PARAM_RECORDING_TIMEOUT, 10000);
		parameter.putInt(RecognitionParameter.PARAM_SENTENCE_TIMEOUT, 300);
		// 1000 ms of tone never ends, so the 300 ms sentence timeout gives the end-not-detected
		// error.
		assertEquals("終端が検出できません", client.message(parameter));

		parameter.putBoolean(RecognitionParameter.PARAM_DO_VAD, false);
		parameter.putInt(RecognitionParameter.PARAM_RECORDING_TIMEOUT, 400);
		parameter.putInt(RecognitionParameter.PARAM_SENTENCE_TIMEOUT, 10000);
		// With VAD off, the 400 ms recording timeout is a normal end. Of 20 chunks, the 20th
		// reaches the timeout, so 19 are sent.
		assertNull(client.recognize(parameter));
		assertEquals(String.valueOf(19 * 70), client.result("bytes"));
	}

	@Test
	public void divideSendsSpeechWithMarginsOrEverythingGated() throws Exception {
		Bundle parameter = fileParams(300, 0, 400, 8000, 1200, 0);
		parameter.putBoolean(RecognitionParameter.PARAM_USE_SBM, false);
		parameter.putBoolean(RecognitionParameter.PARAM_DO_VAD, true);
		parameter.putString(RecognitionParameter.PARAM_VAD_INFO, newFile("info"));
		parameter.putString(RecognitionParameter.PARAM_VAD_MODEL, newFile("model"));
		parameter.putInt(RecognitionParameter.PARAM_DETECTION_START_MARGIN, 2);
		parameter.putInt(RecognitionParameter.PARAM_DETECTION_END_MARGIN, 3);
		Client client = new Client().connect();
		assertNull(client.recognize(parameter));
		// Fewer than the file's 95 chunks are read, so recording stopped after the end was
		// detected.
		assertTrue(client.mRecords.get() < 95);
		// 2 frames of margin, the start frame, 17 tone frames, 25 silent ones, 3 frames of margin
		assertEquals(String.valueOf((2 + 1 + 17 + 25 + 3) * 70), client.result("bytes"));

		parameter.putBoolean(RecognitionParameter.PARAM_DO_VAD, false);
		parameter.putBoolean(RecognitionParameter.PARAM_DO_NOISE_REDUCTION, true);
		// With VAD off but noise reduction on, all 95 chunks are sent.
		assertNull(client.recognize(parameter));
		assertEquals(String.valueOf(95 * 70), client.result("bytes"));

		parameter.putString(RecognitionParameter.PARAM_VAD_INFO, mFolder.getRoot() + "/none");
		// The info file is still read with only noise reduction on, so a missing path fails the
		// run.
		assertEquals("区間検出設定ファイルの読み込みに失敗しました", client.message(parameter));
	}

	@Test
	public void apiKeyCheckPassesOnlyTheKnownKey() throws Exception {
		Client client = new Client().connect();
		Bundle parameter = fileParams(500, 0);
		parameter.putBoolean(RecognitionParameter.PARAM_DO_AUTHENTICATION, true);
		parameter.putString(RecognitionParameter.PARAM_API_KEY, API_KEY);
		parameter.putString(RecognitionParameter.PARAM_AUTHENTICATION_URI, mServer.getAuthenticationUri(API_KEY));
		assertNull(client.recognize(parameter));

		parameter.putString(RecognitionParameter.PARAM_AUTHENTICATION_URI, mServer.getAuthenticationUri("wrong"));
		assertEquals("認証処理に失敗しました。原因=code: D01-401-0001", client.message(parameter));
		String uri = mServer.getAuthenticationUri(API_KEY).replace(StandInServer.AUTHENTICATION_PATH, "/none");
		parameter.putString(RecognitionParameter.PARAM_AUTHENTICATION_URI, uri);
		assertEquals("認証処理に失敗しました。原因=404 Not Found", client.message(parameter));
		parameter.putString(RecognitionParameter.PARAM_AUTHENTICATION_URI, "http://127.0.0.1:" + closedPort() + "/");
		assertEquals("認証処理に失敗しました。原因=IOException", client.message(parameter));
		// A failed authentication never opens a recognition connection, so only the first run is
		// counted.
		assertEquals(1, mServer.getConnectionCount());
	}

	@Test
	public void connectsThroughWsProxyUriWithoutHost() throws Exception {
		Client client = new Client().connect();
		Bundle parameter = fileParams(300, 0);
		parameter.remove(RecognitionParameter.PARAM_HOST);
		parameter.putString(RecognitionParameter.PARAM_WS_PROXY_URI, mServer.getWsUri());
		assertNull(client.recognize(parameter));
		// 300 ms is 15 frames: one packet of 12 and one of 3.
		assertEquals("2", client.result("packets"));

		// the same service with a host again connects to the host
		assertNull(client.recognize(fileParams(300, 0)));
		// Switching from the WebSocket URI to the host opens a second connection.
		assertEquals(2, mServer.getConnectionCount());
	}

	@Test
	public void unreachableServerIsAnErrorAfterRetries() throws Exception {
		Bundle parameter = fileParams(2000, 0);
		parameter.putInt(RecognitionParameter.PARAM_PORT, closedPort());
		parameter.putInt(RecognitionParameter.PARAM_CONNECTION_RETRY_COUNT, 2);
		parameter.putInt(RecognitionParameter.PARAM_CONNECTION_ATTEMPT_INTERVAL, 200);
		Client client = new Client().connect();
		long start = System.currentTimeMillis();
		assertTrue(client.recognize(parameter) instanceof SpeechRecException);
		// Two retries 200 ms apart take at least 400 ms before the error is reported.
		assertTrue(System.currentTimeMillis() - start >= 400);
	}

	@Test
	public void sameSettingsKeepTheConnection() throws Exception {
		// MODEL holds each of the characters \ / : * ? " < > | between letters, and the userDefine
		// check below expects them all dropped.
		ReflectionHelpers.setStaticField(Build.class, "MODEL", "A\\B/C:D*E?F\"G<H>I|J");
		Client client = new Client().connect();
		Bundle parameter = fileParams(300, 0);
		parameter.putString(RecognitionParameter.PARAM_USER_ID, "u1");
		assertNull(client.recognize(parameter));
		// userDefine is U plus the user ID, then M plus the cleaned model, then the fixed N0_D0_
		// part and 14 digits.
		assertTrue(client.result("userDefine").matches("Uu1_MABCDEFGHIJ_N0_D0_\\d{14}"));
		assertNull(client.recognize(parameter));
		// Identical settings reuse the connection, so the count stays at one.
		assertEquals(1, mServer.getConnectionCount());

		parameter.putString(RecognitionParameter.PARAM_USER_ID, "u2");
		assertNull(client.recognize(parameter));
		assertTrue(client.result("userDefine").startsWith("Uu2_"));
		// A changed user ID opens a new connection.
		assertEquals(2, mServer.getConnectionCount());

		mServer.dropConnections();
		// The pause gives the dropped connection time to close before the next run, which must
		// then connect again.
		Thread.sleep(200);
		assertNull(client.recognize(parameter));
		assertEquals(3, mServer.getConnectionCount());
	}

	@Test
	public void serverThatDoesNotAnswerTimesOut() throws Exception {
		// The server waits 2000 ms before answering, well past the 300 ms complete timeout.
		mServer.setAnswerDelay(2000);
		Bundle parameter = fileParams(300, 0);
		parameter.putInt(RecognitionParameter.PARAM_COMPLETE_TIMEOUT, 300);
		assertEquals("認識結果の取得でタイムアウトが発生しました", new Client().connect().message(parameter));
	}

	@Test
	public void invalidParameterFailsBeforeRecording() throws Exception {
		Bundle parameter = fileParams(300, 0);
		parameter.putInt(RecognitionParameter.PARAM_PORT, 65536);
		Client client = new Client().connect();
		assertEquals("ポート番号が指定されていないか不正な値です", client.message(parameter));
		// Validation fails before any audio is read.
		assertEquals(0, client.mRecords.get());
	}

	@Test
	public void releaseKeepsAnIdleControllerOnlyWithKeepAlive() throws Exception {
		Bundle parameter = fileParams(300, 0);
		parameter.putBoolean(RecognitionParameter.PARAM_SERVICE_KEEP_ALIVE, true);
		Client first = new Client().connect();
		assertNull(first.recognize(parameter));
		// With keep-alive on, the idle controller survives this close.
		first.mHelper.close();

		parameter.putBoolean(RecognitionParameter.PARAM_SERVICE_KEEP_ALIVE, false);
		Client second = new Client().connect();
		assertNull(second.recognize(parameter));
		// The second client reuses the connection of the controller kept alive, so the count is
		// still 1, even though this run sets keep-alive to false.
		assertEquals(1, mServer.getConnectionCount());
		second.mHelper.close();

		assertNull(new Client().connect().recognize(parameter));
		// After a close without keep-alive the controller is released, and the next client
		// connects anew.
		assertEquals(2, mServer.getConnectionCount());
	}
}
