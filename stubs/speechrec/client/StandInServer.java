/*
 * Stand-in for the recognition server and its API-key check (neither is to be had here), run
 * in-process on 127.0.0.1 with ephemeral ports. The TCP listener speaks Recognizer's protocol and
 * answers each completed utterance with a result computed from it: the SRL:UserDefine value and
 * how many speech packets and bytes it received. The HTTP endpoint answers the API-key check.
 */
package speechrec.client;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer implements Closeable {
	public static final String AUTHENTICATION_PATH = "/speechRec/v1/speechToText";

	private final ServerSocket mServerSocket;
	private final HttpServer mHttpServer;
	private final List<Socket> mClients = new CopyOnWriteArrayList<>();
	private final AtomicInteger mConnectionCount = new AtomicInteger();
	private volatile int mAnswerDelay = 0;

	/**
	 * @param apiKey the only key the API-key check accepts
	 */
	public StandInServer(final String apiKey) throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		mServerSocket = new ServerSocket(0, 50, loopback);
		new Thread("StandInServer-accept") {
			@Override
			public void run() {
				accept();
			}
		}.start();

		mHttpServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		mHttpServer.createContext(AUTHENTICATION_PATH, exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String code = ("APIKEY=" + apiKey).equals(query) ? "D01-200-0001" : "D01-401-0001";
			byte[] body = ("{\"code\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		mHttpServer.start();
	}

	public int getPort() {
		return mServerSocket.getLocalPort();
	}

	public String getWsUri() {
		return "ws://127.0.0.1:" + getPort();
	}

	public String getAuthenticationUri(String apiKey) {
		return "http://127.0.0.1:" + mHttpServer.getAddress().getPort() + AUTHENTICATION_PATH + "?APIKEY=" + apiKey;
	}

	/** How many recognition connections have been accepted. */
	public int getConnectionCount() {
		return mConnectionCount.get();
	}

	/** Delays each answer by this many milliseconds. */
	public void setAnswerDelay(int ms) {
		mAnswerDelay = ms;
	}

	/** Drops every open recognition connection. */
	public void dropConnections() throws IOException {
		for (Socket client : mClients) {
			client.close();
		}
	}

	@Override
	public void close() throws IOException {
		mHttpServer.stop(0);
		mServerSocket.close();
		dropConnections();
	}

	private void accept() {
		try {
			while (true) {
				final Socket client = mServerSocket.accept();
				mConnectionCount.incrementAndGet();
				mClients.add(client);
				new Thread("StandInServer-client") {
					@Override
					public void run() {
						serve(client);
					}
				}.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void serve(Socket client) {
		String userDefine = null;
		boolean active = false;
		int packets = 0;
		int bytes = 0;
		try (DataInputStream in = new DataInputStream(client.getInputStream());
				DataOutputStream out = new DataOutputStream(client.getOutputStream())) {
			while (true) {
				byte type = in.readByte();
				byte[] payload = new byte[in.readInt()];
				in.readFully(payload);
				switch (type) {
				case Recognizer.PARAMETER:
					String[] nameValue = new String(payload, StandardCharsets.UTF_8).split("\n", 2);
					if ("SRL:UserDefine".equals(nameValue[0])) {
						userDefine = nameValue[1];
					}
					break;
				case Recognizer.RECOGNIZE:
					active = true;
					packets = 0;
					bytes = 0;
					break;
				case Recognizer.SPEECH:
					packets++;
					bytes += payload.length;
					break;
				case Recognizer.ABORT:
					active = false;
					break;
				case Recognizer.COMPLETE:
					if (!active) {
						break;
					}
					active = false;
					Thread.sleep(mAnswerDelay);
					answer(out, Recognizer.SENTENCE_END, "");
					answer(out, Recognizer.END_POINT, "packets=" + packets + " bytes=" + bytes + " userDefine=" + userDefine);
					answer(out, Recognizer.COMPLETED, "");
					break;
				default:
					answer(out, Recognizer.ERROR, "unknown request " + type);
					break;
				}
			}
		} catch (IOException | InterruptedException e) {
			// connection closed
		} finally {
			mClients.remove(client);
		}
	}

	private static void answer(DataOutputStream out, byte type, String text) throws IOException {
		byte[] payload = text.getBytes(StandardCharsets.UTF_8);
		out.writeByte(type);
		out.writeInt(payload.length);
		out.write(payload);
		out.flush();
	}
}
