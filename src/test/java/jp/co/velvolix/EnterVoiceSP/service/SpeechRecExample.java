/*
 * Runs one recognition end to end for manual use. It starts a StandInServer, binds
 * SpeechRecService under Robolectric, and builds a parameter Bundle from fixed defaults plus
 * system properties. Through SpeechRecServiceHelper it starts recognition as soon as the service
 * connects and prints each callback. The test thread waits on a latch counted down in onFinish,
 * then closes the helper, and the try block closes the server.
 */
package jp.co.velvolix.EnterVoiceSP.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.velvolix.EnterVoiceSP.service.helper.SpeechRecServiceHelper;
import jp.co.velvolix.EnterVoiceSP.service.helper.VoiceRecognitionEventListener;
import jp.co.velvolix.EnterVoiceSP.service.util.DivideFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import speechrec.client.Nbest;
import speechrec.client.StandInServer;

/**
 * The start: does the host's part (the server stand-in, SpeechRecService bound under Robolectric)
 * and the client's part (one recognition through SpeechRecServiceHelper), printing each callback.
 * <pre>mvn -q test -Dtest=SpeechRecExample -Dexample.target=hi.raw [-Dparam.KEY=VALUE ...]</pre>
 * Without example.target the microphone is used.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechRecExample {
	private static final String API_KEY = "example-key";

	@Test
	public void run() throws Exception {
		try (StandInServer server = new StandInServer(API_KEY)) {
			// The host's part: the service and its binder, for bindService
			Application app = RuntimeEnvironment.getApplication();
			Intent intent = new Intent(app, SpeechRecService.class);
			IBinder binder = Robolectric.buildService(SpeechRecService.class, intent).create().get().onBind(intent);
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SpeechRecService.class), binder);

			DivideFileManager divideFiles = new DivideFileManager(app);
			// The Divide model is extracted only when it is not already present, and its path
			// becomes the VAD model parameter.
			if (!divideFiles.isExtracted()) {
				divideFiles.extract();
			}

			// The same key goes into the authentication URI and into the parameter, so a param
			// property for the key changes both. The default is the key the server accepts.
			String apiKey = System.getProperty("param." + RecognitionParameter.PARAM_API_KEY, API_KEY);
			final Bundle parameter = new Bundle();
			parameter.putString(RecognitionParameter.PARAM_HOST, "127.0.0.1");
			parameter.putInt(RecognitionParameter.PARAM_PORT, server.getPort());
			parameter.putString(RecognitionParameter.PARAM_WS_PROXY_URI, server.getWsUri());
			parameter.putString(RecognitionParameter.PARAM_AUTHENTICATION_URI, server.getAuthenticationUri(apiKey));
			parameter.putString(RecognitionParameter.PARAM_API_KEY, apiKey);
			parameter.putString(RecognitionParameter.PARAM_VAD_MODEL, divideFiles.getDivideModelPath());
			if (System.getProperty("example.target") != null) {
				parameter.putString(RecognitionParameter.PARAM_RECOGNITION_TARGET, System.getProperty("example.target"));
			}
			// This loop runs after the defaults, so any param.KEY property overrides them. A value
			// of 300 is stored as an int, true or false as a boolean, and any other text as a
			// string.
			for (String key : System.getProperties().stringPropertyNames()) {
				if (!key.startsWith("param.")) {
					continue;
				}
				String name = key.substring("param.".length());
				String value = System.getProperty(key);
				if (value.equals("true") || value.equals("false")) {
					parameter.putBoolean(name, Boolean.parseBoolean(value));
				} else if (value.matches("-?\\d+")) {
					parameter.putInt(name, Integer.parseInt(value));
				} else {
					parameter.putString(name, value);
				}
			}

			// The client's part
			final SpeechRecServiceHelper helper = new SpeechRecServiceHelper();
			final CountDownLatch finished = new CountDownLatch(1);
			helper.connect(app, new VoiceRecognitionEventListener() {
				private int mRecords = 0;

				public void onServiceConnected() {
					System.out.println("onServiceConnected");
					// Recognition starts from the connection callback because
					// SpeechRecServiceHelper rejects startRecognition until the service is bound.
					helper.startRecognition(parameter);
				}

				public void onResult(Nbest result) {
					System.out.println("onResult: " + result);
				}

				public void onRecord(short[] buffer) {
					mRecords++;
				}

				public void onStopRecording() {
					System.out.println("onStopRecording");
				}

				public void onFinish(Exception error) {
					// Chunks are only counted in onRecord, and the total is printed once, at the
					// end.
					System.out.println("onRecord: " + mRecords + " chunks of 20 ms");
					System.out.println("onFinish: " + (error == null ? "no error" : error));
					finished.countDown();
				}
			});
			// Delivers the pending bind on the main looper, which calls onServiceConnected.
			shadowOf(Looper.getMainLooper()).idle();
			// A missing onFinish is only printed, not failed; the helper and the server are closed
			// either way.
			if (!finished.await(120, TimeUnit.SECONDS)) {
				System.out.println("no onFinish within 120 s");
			}
			helper.close();
		}
	}
}
