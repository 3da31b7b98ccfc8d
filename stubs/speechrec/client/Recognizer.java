/*
 * Stand-in for the recognition server's client library (not to be had here). It speaks a small
 * framed protocol over TCP (a type byte, a 4-byte length, the payload) to StandInServer; it has
 * no TLS and no WebSocket framing. A reader thread hands what the server sends to the listeners.
 */
package speechrec.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Recognizer {
	static final byte PARAMETER = 'P', RECOGNIZE = 'R', SPEECH = 'S', COMPLETE = 'C', ABORT = 'A';
	static final byte SENTENCE_END = 'E', END_POINT = 'N', COMPLETED = 'D', ERROR = 'X';

	private final List<RecognizerEventListener> mListeners = new CopyOnWriteArrayList<>();
	private int mConnectTimer = 0;
	private Socket mSocket;
	private DataOutputStream mOut;
	private volatile boolean mClosed = true;
	private volatile boolean mInUtterance = false;

	public void setConnectTimer(int ms) {
		mConnectTimer = ms;
	}

	public void addRecognizerEventListener(RecognizerEventListener listener) {
		mListeners.add(listener);
	}

	public void removeRecognizerEventListener(RecognizerEventListener listener) {
		mListeners.remove(listener);
	}

	public void setSpeechEncodeMode(SpeechEncodeMode mode) {
	}

	public void connect(String host, int port, String proxyHost, int proxyPort) throws SpeechRecException {
		try {
			Proxy proxy = proxyHost == null ? Proxy.NO_PROXY
					: new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyHost, proxyPort));
			open(new Socket(proxy), new InetSocketAddress(host, port));
		} catch (IllegalArgumentException e) {
			throw new SpeechRecException("cannot connect: " + e.getMessage(), e);
		}
	}

	public void connect(String uri) throws SpeechRecException {
		URI u;
		try {
			u = new URI(uri);
		} catch (URISyntaxException | RuntimeException e) {
			throw new SpeechRecException("bad URI: " + uri, e);
		}
		connect(u.getHost(), u.getPort() >= 0 ? u.getPort() : ("wss".equals(u.getScheme()) ? 443 : 80), null, -1);
	}

	private void open(Socket socket, InetSocketAddress address) throws SpeechRecException {
		try {
			socket.connect(address, mConnectTimer);
			mSocket = socket;
			mOut = new DataOutputStream(socket.getOutputStream());
			final DataInputStream in = new DataInputStream(socket.getInputStream());
			mClosed = false;
			new Thread("Recognizer-reader") {
				@Override
				public void run() {
					read(in);
				}
			}.start();
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			throw new SpeechRecException("cannot connect to " + address + ": " + e.getMessage(), e);
		}
	}

	public void setParameter(String name, String value) throws SpeechRecException {
		send(PARAMETER, (name + "\n" + value).getBytes(StandardCharsets.UTF_8));
	}

	public void send_recognize() throws SpeechRecException {
		send(RECOGNIZE, new byte[0]);
		mInUtterance = true;
	}

	public void recognize(boolean sendRequest) throws SpeechRecException {
		if (sendRequest) {
			send_recognize();
		}
		mInUtterance = true;
	}

	public void pushSpeech(byte[] data) throws SpeechRecException {
		send(SPEECH, data);
	}

	public void pushSpeech(short[] data) throws SpeechRecException {
		ByteBuffer bytes = ByteBuffer.allocate(data.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		bytes.asShortBuffer().put(data);
		send(SPEECH, bytes.array());
	}

	public void completeAsync() throws SpeechRecException {
		send(COMPLETE, new byte[0]);
	}

	public void abort() throws SpeechRecException {
		mInUtterance = false;
		send(ABORT, new byte[0]);
	}

	public void close() throws SpeechRecException {
		mClosed = true;
		try {
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (IOException e) {
			throw new SpeechRecException("close failed: " + e.getMessage(), e);
		}
	}

	private synchronized void send(byte type, byte[] payload) throws SpeechRecException {
		if (mClosed) {
			throw new SpeechRecException("not connected");
		}
		try {
			mOut.writeByte(type);
			mOut.writeInt(payload.length);
			mOut.write(payload);
			mOut.flush();
		} catch (IOException e) {
			throw new SpeechRecException("send failed: " + e.getMessage(), e);
		}
	}

	private void read(DataInputStream in) {
		try {
			while (true) {
				byte type = in.readByte();
				byte[] payload = new byte[in.readInt()];
				in.readFully(payload);
				String text = new String(payload, StandardCharsets.UTF_8);
				if (type == COMPLETED) {
					mInUtterance = false;
				}
				for (RecognizerEventListener listener : mListeners) {
					switch (type) {
					case SENTENCE_END:
						listener.handleSentenceEnd();
						break;
					case END_POINT:
						listener.handleEndPoint(0, new Nbest(Arrays.asList(text.split("\n"))));
						break;
					case COMPLETED:
						listener.handleCompleted();
						break;
					default:
						listener.handleError(new SpeechRecException(text));
						break;
					}
				}
			}
		} catch (IOException e) {
			// A connection lost while an utterance is under way is an error; otherwise the next
			// request finds it closed.
			boolean lost = !mClosed && mInUtterance;
			mClosed = true;
			if (lost) {
				for (RecognizerEventListener listener : mListeners) {
					listener.handleError(new SpeechRecException("connection lost"));
				}
			}
		}
	}
}
