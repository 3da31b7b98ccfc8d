/*
 * Base class for the service tests. Before each test it starts a StandInServer that accepts
 * API_KEY and registers SpeechRecService's binder with Robolectric's shadow Application, so
 * bindService calls from SpeechRecServiceHelper reach that service; after each test it closes the
 * server. Subclasses build parameter Bundles with params() and fileParams(), write audio with
 * pcm(), and run recognitions through Client, which records callbacks for assertions.
 * resultValue() reads the fields the server writes into its result text.
 */
package jp.co.velvolix.EnterVoiceSP.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.velvolix.EnterVoiceSP.service.helper.SpeechRecServiceHelper;
import jp.co.velvolix.EnterVoiceSP.service.helper.VoiceRecognitionEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import speechrec.client.Nbest;
import speechrec.client.StandInServer;

/**
 * Binds SpeechRecService as the example does, with the server stand-in on loopback, and gives
 * clients that keep what the service sends back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestCase {
	protected static final String API_KEY = "test-key";

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	protected StandInServer mServer;
	protected Application mApp;

	@Before
	public void bindService() throws IOException {
		mServer = new StandInServer(API_KEY);
		mApp = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(mApp, SpeechRecService.class);
		// onBind is called once here, and the binder it returns is what every bind to this
		// component name receives during the test.
		IBinder binder = Robolectric.buildService(SpeechRecService.class, intent).create().get().onBind(intent);
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, SpeechRecService.class), binder);
	}

	@After
	public void closeServer() throws IOException {
		mServer.close();
	}

	/** The stand-in server, with VAD, noise reduction and the API-key check off. */
	protected Bundle params() {
		Bundle parameter = new Bundle();
		parameter.putString(RecognitionParameter.PARAM_HOST, "127.0.0.1");
		parameter.putInt(RecognitionParameter.PARAM_PORT, mServer.getPort());
		parameter.putBoolean(RecognitionParameter.PARAM_DO_VAD, false);
		parameter.putBoolean(RecognitionParameter.PARAM_DO_NOISE_REDUCTION, false);
		parameter.putBoolean(RecognitionParameter.PARAM_DO_AUTHENTICATION, false);
		return parameter;
	}

	/** {@link #params()} reading a file of the given (milliseconds, amplitude) pairs. */
	protected Bundle fileParams(int... segments) throws IOException {
		Bundle parameter = params();
		parameter.putString(RecognitionParameter.PARAM_RECOGNITION_TARGET, pcm(segments));
		return parameter;
	}

	/** Writes raw 16 kHz PCM: for each (milliseconds, amplitude) pair a 400 Hz tone, 0 for silence. */
	protected String pcm(int... segments) throws IOException {
		int samples = 0;
		for (int i = 0; i < segments.length; i += 2) {
			// At 16 kHz there are 16 samples per millisecond: the pair (500, 8000) gives 8000
			// samples, which is 16000 bytes.
			samples += segments[i] * 16;
		}
		// Two bytes per sample, in the platform's native byte order.
		ByteBuffer buffer = ByteBuffer.allocate(samples * 2).order(ByteOrder.nativeOrder());
		for (int i = 0; i < segments.length; i += 2) {
			for (int n = 0; n < segments[i] * 16; n++) {
				// n restarts at 0 for each segment. Amplitude 0 writes zero samples, which is
				// silence; amplitude 8000 keeps samples within ±8000, inside the short range.
				buffer.putShort((short) (segments[i + 1] * Math.sin(2 * Math.PI * 400 * n / 16000)));
			}
		}
		File file = mFolder.newFile();
		Files.write(file.toPath(), buffer.array());
		return file.getPath();
	}

	protected String newFile(String text) throws IOException {
		File file = mFolder.newFile();
		Files.write(file.toPath(), text.getBytes());
		return file.getPath();
	}

	protected static int closedPort() throws IOException {
		// Binds an ephemeral port and closes it again, so the returned port normally has no
		// listener and connections to it are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** A value the server stand-in put in its result, e.g. "bytes". */
	protected static String resultValue(Nbest result, String key) {
		// Matches key=value in Nbest.toString(), where the value ends at the first whitespace. A
		// missing key fails the test with the whole text as the message.
		Matcher matcher = Pattern.compile(key + "=(\\S+)").matcher(result.toString());
		assertTrue(result.toString(), matcher.find());
		return matcher.group(1);
	}

	/** A client of the service through SpeechRecServiceHelper. */
	protected class Client implements VoiceRecognitionEventListener {
		final SpeechRecServiceHelper mHelper = new SpeechRecServiceHelper();
		/**
		 * Thread-safe collections and volatile fields, because the callbacks write these and the
		 * test thread reads them.
		 */
		final List<String> mEvents = new CopyOnWriteArrayList<>();
		final AtomicInteger mRecords = new AtomicInteger();
		volatile CountDownLatch mFinished;
		volatile Nbest mResult;
		volatile Exception mError;

		Client connect() {
			mHelper.connect(mApp, this);
			// Running the queued main-looper work completes the binding and delivers
			// onServiceConnected before connect() returns.
			shadowOf(Looper.getMainLooper()).idle();
			return this;
		}

		void start(Bundle parameter) {
			mEvents.clear();
			mRecords.set(0);
			mResult = null;
			mError = null;
			// A fresh latch and cleared state for each start, so await() and the assertions see
			// only this recognition. start() must come before await().
			mFinished = new CountDownLatch(1);
			mHelper.startRecognition(parameter);
		}

		/** Waits for onFinish; returns its error, null for a normal end. */
		Exception await() throws InterruptedException {
			// Fails the test if onFinish does not arrive within 20 s.
			assertTrue("no onFinish", mFinished.await(20, TimeUnit.SECONDS));
			return mError;
		}

		Exception recognize(Bundle parameter) throws InterruptedException {
			start(parameter);
			return await();
		}

		String message(Bundle parameter) throws InterruptedException {
			Exception error = recognize(parameter);
			return error == null ? null : error.getMessage();
		}

		String result(String key) {
			return resultValue(mResult, key);
		}

		public void onServiceConnected() {
			mEvents.add("connected");
		}

		public void onResult(Nbest result) {
			mResult = result;
			mEvents.add("result");
		}

		public void onRecord(short[] buffer) {
			mRecords.incrementAndGet();
		}

		public void onStopRecording() {
			mEvents.add("stop");
		}

		public void onFinish(Exception error) {
			mError = error;
			mEvents.add("finish");
			mFinished.countDown();
		}
	}
}
