/*
	Stand-in for the remote media server and the Shoutcast server of the live stream,
	which cannot be reached here. It listens on 127.0.0.1 and serves:
	  GET /<name>   the file <name> from its media folder (stubs/media), 404 otherwise
	  GET /live     an endless live stream: a WAV header with a large length, then a
	                generated tone (8 kHz, 8 bit, mono), with the ICY headers icy-name and icy-br
	  GET /7.html   the Shoutcast v1 status page computed from its own live state:
	                currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
	Start it with: java -cp target/classes com.lanlazo.snoopdogg.StubMediaServer [port [folder]]
*/
package com.lanlazo.snoopdogg;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubMediaServer {

	public static final int PORT = 8421;
	public static final String STATION_NAME = "Stub Radio";
	public static final String SONG_TITLE = "Test tone";
	public static final int BITRATE = 64;					// kbps of the live stream: 8000 samples of one byte a second
	public static final int MAX_LISTENERS = 32;				// the configured limit of /live connections

	private static final int SAMPLE_RATE = 8000;

	private final int port;
	private final File mediaDir;
	private HttpServer server;
	private ExecutorService executor;
	// the live state behind /7.html
	private int currentListeners;
	private int peakListeners;
	private final Map<String, Integer> listenerAddresses = new HashMap<>();	// open /live connections of each address

	public StubMediaServer(int port, File mediaDir) {
		this.port = port;
		this.mediaDir = mediaDir;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		// every live listener holds a thread for as long as it stays connected
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();				// interrupts the live streams still running
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if("/live".equals(path)) {
			streamLive(exchange);
		}
		else
		if("/7.html".equals(path)) {
			byte[] page = statusPage().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		}
		else {
			File file = new File(mediaDir, path.substring(1));
			if(file.isFile()) {
				exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".wav") ? "audio/wav" : "application/octet-stream");
				exchange.sendResponseHeaders(200, file.length());
				Files.copy(file.toPath(), exchange.getResponseBody());
			}
			else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		}
	}

	synchronized String statusPage() {
		return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
				+ listenerAddresses.size() + "," + BITRATE + "," + SONG_TITLE + "</body></html>";
	}

	private synchronized boolean addListener(String address) {
		if(currentListeners >= MAX_LISTENERS) {
			return false;
		}
		currentListeners++;
		peakListeners = Math.max(peakListeners, currentListeners);
		listenerAddresses.merge(address, 1, Integer::sum);
		return true;
	}

	private synchronized void removeListener(String address) {
		currentListeners--;
		listenerAddresses.computeIfPresent(address, (key, count) -> (count > 1) ? count - 1 : null);
	}

	private void streamLive(HttpExchange exchange) throws IOException {
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		if(!addListener(address)) {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
			return;
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.getResponseHeaders().set("icy-name", STATION_NAME);
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
			exchange.sendResponseHeaders(200, 0);			// no length: the stream never ends
			OutputStream out = exchange.getResponseBody();
			out.write(wavHeader());
			// a 440 Hz tone in blocks of a tenth of a second, sent in real time
			byte[] block = new byte[SAMPLE_RATE / 10];
			long sample = 0;
			while(!Thread.currentThread().isInterrupted()) {
				for(int i = 0; i < block.length; i++, sample++) {
					block[i] = (byte)(128 + 60 * Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE));
				}
				out.write(block);
				out.flush();
				Thread.sleep(100);
			}
		}
		catch(IOException | InterruptedException e) {
			// the listener went away, or the server stops
		}
		finally {
			removeListener(address);
			exchange.close();
		}
	}

	// RIFF/WAVE header of 8 kHz, 8 bit, mono PCM with the largest data length
	private static byte[] wavHeader() {
		int dataLength = Integer.MAX_VALUE - 36;
		return new byte[] {
			'R', 'I', 'F', 'F', (byte)0xff, (byte)0xff, (byte)0xff, 0x7f,
			'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0,
			1, 0, 1, 0,								// PCM, one channel
			0x40, 0x1f, 0, 0,						// 8000 samples a second
			0x40, 0x1f, 0, 0,						// 8000 bytes a second
			1, 0, 8, 0,								// block align 1, 8 bits a sample
			'd', 'a', 't', 'a',
			(byte)dataLength, (byte)(dataLength >> 8), (byte)(dataLength >> 16), (byte)(dataLength >>> 24)
		};
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		File dir = new File(args.length > 1 ? args[1] : "stubs/media");
		new StubMediaServer(port, dir).start();
		System.out.println("StubMediaServer on http://127.0.0.1:" + port + "/ serving " + dir.getAbsolutePath());
	}
}
