package comp.hp.ij.common.ccphttpclient;

import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;

/**
 * An HTTP server on 127.0.0.1 that records each request it is sent, and a callback that records
 * what a client reports.
 */
final class LocalServer implements AutoCloseable {

	interface Handler {
		void handle(HttpExchange exchange) throws Exception;
	}

	/** One request as the server saw it. */
	static final class Received {
		final String uri;
		final Headers headers;
		final String body;

		Received(HttpExchange exchange) throws IOException {
			uri = exchange.getRequestURI().toString();
			headers = exchange.getRequestHeaders();
			body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	final BlockingQueue<Received> received = new LinkedBlockingQueue<>();
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();
	private final HttpServer mServer;

	LocalServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.setExecutor(mExecutor);
		mServer.start();
	}

	void on(String path, Handler handler) {
		mServer.createContext(path, exchange -> {
			try {
				received.add(new Received(exchange));
				handler.handle(exchange);
			} catch (Exception e) {
				// the client went away (cancelled, timed out, over its limit)
			} finally {
				exchange.close();
			}
		});
	}

	int port() {
		return mServer.getAddress().getPort();
	}

	String url(String path) {
		return "http://127.0.0.1:" + port() + path;
	}

	Received next() throws InterruptedException {
		Received request = received.poll(20, TimeUnit.SECONDS);
		assertNotNull("the server was sent nothing", request);
		return request;
	}

	static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static void reply(HttpExchange exchange, int status, String body) throws IOException {
		reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void close() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** The callbacks a client made, in order; error is SUCCESS_CCPHTTPCLIENT for onCompleted. */
	static final class Recorder implements CCPHttpClientCallback {

		static final class Event {
			final RequestInfo request;
			final HttpResponse response;
			final int error;

			Event(RequestInfo request, HttpResponse response, int error) {
				this.request = request;
				this.response = response;
				this.error = error;
			}
		}

		final BlockingQueue<Event> events = new LinkedBlockingQueue<>();
		volatile int progressCalls = 0;

		@Override
		public void onCompleted(CCPHttpClient client, RequestInfo request, HttpResponse response) {
			events.add(new Event(request, response, CCPHttpClient.SUCCESS_CCPHTTPCLIENT));
		}

		@Override
		public void onProgress(CCPHttpClient client, RequestInfo request, long sourceContentLength,
				long readByte, long allByte) {
			progressCalls++;
		}

		@Override
		public void onError(RequestInfo request, HttpResponse response, int error) {
			events.add(new Event(request, response, error));
		}

		Event next() throws InterruptedException {
			Event event = events.poll(20, TimeUnit.SECONDS);
			assertNotNull("no callback came", event);
			return event;
		}
	}
}
