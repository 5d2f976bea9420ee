package comp.hp.ij.common.ccphttpclient;

import static comp.hp.ij.common.ccphttpclient.LocalServer.reply;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import comp.hp.ij.common.ccphttpclient.LocalServer.Recorder;
import comp.hp.ij.common.ccphttpclient.LocalServer.Recorder.Event;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CCPHttpClientTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private LocalServer server;
	private final Recorder recorder = new Recorder();
	private final List<CCPHttpClient> clients = new ArrayList<>();

	@Before
	public void startServer() throws IOException {
		server = new LocalServer();
		server.on("/echo", exchange -> reply(exchange, 200, "hello"));
	}

	@After
	public void stop() {
		for (CCPHttpClient client : clients) {
			client.disconnect();
		}
		server.close();
	}

	private CCPHttpClient start(int timeoutSec) {
		CCPHttpClient client = new CCPHttpClient();
		client.initRequest(recorder, 1, timeoutSec);
		clients.add(client);
		return client;
	}

	private Event get(CCPHttpClient client, String path) throws InterruptedException {
		client.startGetMethod(path.startsWith("/") ? server.url(path) : path, 0);
		return recorder.next();
	}

	/** Answers 200 and writes a byte every 200 ms, so a read never times out. */
	private static void drip(HttpExchange exchange, int bytes) throws Exception {
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int i = 0; i < bytes; i++) {
				out.write('.');
				out.flush();
				Thread.sleep(200);
			}
		}
	}

	@Test
	public void getIntoMemorySendsTheHeadersSetAndTakesABodilessAnswer() throws Exception {
		server.on("/none", exchange -> exchange.sendResponseHeaders(204, -1));
		CCPHttpClient client = start(10);
		client.setHttpHeader("X-One", "1");
		client.setHttpHeader(Collections.singletonMap("X-Two", "2"));
		long id = client.startGetMethod(server.url("/echo"), 0);

		Event done = recorder.next();
		assertEquals(CCPHttpClient.SUCCESS_CCPHTTPCLIENT, done.error);
		assertEquals(id, done.request.getMethodIndex());
		assertEquals(200, done.response.getStatusLine().getStatusCode());
		assertEquals("hello", EntityUtils.toString(done.response.getEntity()));
		LocalServer.Received sent = server.next();
		assertEquals("1", sent.headers.getFirst("X-One"));
		assertEquals("2", sent.headers.getFirst("X-Two"));
		assertEquals(CCPHttpClient.SUCCESS_CCPHTTPCLIENT, get(client, "/none").error);
	}

	/** Whether this process holds the file open. */
	private static boolean isOpen(File file) throws IOException {
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				if (Files.isSymbolicLink(fd) && file.toPath().equals(Files.readSymbolicLink(fd))) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void getIntoFileWritesTheBodyAndReportsProgress() throws Exception {
		byte[] body = new byte[300 * 1024];
		new Random(1).nextBytes(body);
		server.on("/big", exchange -> reply(exchange, 200, body));
		server.on("/untyped", exchange -> {
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write(new byte[] { 'o', 'k' });
		});
		File file = new File(temp.getRoot(), "big.bin");
		CCPHttpClient client = start(10);
		client.startGetMethodToFile(server.url("/big"), 0, file);

		Event done = recorder.next();
		assertEquals(CCPHttpClient.SUCCESS_CCPHTTPCLIENT, done.error);
		assertFalse(isOpen(file));
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		assertArrayEquals(body, EntityUtils.toByteArray(done.response.getEntity()));
		assertTrue(recorder.progressCalls > 0);
		File untyped = new File(temp.getRoot(), "untyped.txt");
		client.startGetMethodToFile(server.url("/untyped"), 0, untyped);
		assertEquals(CCPHttpClient.SUCCESS_CCPHTTPCLIENT, recorder.next().error);
		assertEquals("ok", new String(Files.readAllBytes(untyped.toPath()), UTF_8));
	}

	@Test
	public void postSendsStringBytesFileAndEmptyBodies() throws Exception {
		server.on("/post", exchange -> reply(exchange, 200, "posted"));
		CCPHttpClient client = start(10);
		CCPHttpClient.PostContentBuilder text = client.new PostContentBuilder();
		text.setPostContent("some text");
		CCPHttpClient.PostContentBuilder bytes = client.new PostContentBuilder();
		bytes.setPostContent(new byte[] { 'b', 'y', 't', 'e', 's' });
		File upload = temp.newFile("upload.txt");
		Files.write(upload.toPath(), "from a file".getBytes(UTF_8));
		CCPHttpClient.PostContentBuilder file = client.new PostContentBuilder();
		file.setPostContent(upload, "text/plain");
		CCPHttpClient.PostContentBuilder none = client.new PostContentBuilder();
		none.setPostContent();

		client.startPostMethod(server.url("/post"), 0, text);
		assertEquals("some text", server.next().body);
		assertEquals(CCPHttpClient.SUCCESS_CCPHTTPCLIENT, recorder.next().error);
		client.startPostMethod(server.url("/post"), 0, bytes);
		assertEquals("bytes", server.next().body);
		assertEquals(CCPHttpClient.SUCCESS_CCPHTTPCLIENT, recorder.next().error);
		client.startPostMethod(server.url("/post"), 0, none);
		assertEquals("", server.next().body);
		assertEquals(CCPHttpClient.SUCCESS_CCPHTTPCLIENT, recorder.next().error);
		File answer = new File(temp.getRoot(), "answer.txt");
		client.startPostMethodToFile(server.url("/post"), 0, file, answer);
		assertEquals("from a file", server.next().body);
		assertEquals(CCPHttpClient.SUCCESS_CCPHTTPCLIENT, recorder.next().error);
		assertEquals("posted", new String(Files.readAllBytes(answer.toPath()), UTF_8));
	}

	@Test
	public void missingCallbackOrPostFileThrows() {
		CCPHttpClient client = new CCPHttpClient();
		assertThrows(IllegalArgumentException.class, () -> client.initRequest(null, 1, 10));
		CCPHttpClient.PostContentBuilder builder = client.new PostContentBuilder();
		File absent = new File(temp.getRoot(), "absent.txt");
		assertThrows(IllegalArgumentException.class, () -> builder.setPostContent(absent, "text/plain"));
	}

	@Test
	public void statusHostTimeoutAndSizeErrorsReachOnError() throws Exception {
		server.on("/missing", exchange -> reply(exchange, 404, "not here"));
		server.on("/broken", exchange -> reply(exchange, 500, "broken"));
		server.on("/silent", exchange -> {
			Thread.sleep(3000);
			reply(exchange, 200, "late");
		});
		server.on("/huge", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			byte[] chunk = new byte[64 * 1024];
			try (OutputStream out = exchange.getResponseBody()) {
				for (long sent = 0; sent <= CCPHttpClient.MAX_ENTITY_BUFFER_SIZE; sent += chunk.length) {
					out.write(chunk);
				}
			}
		});
		CCPHttpClient client = start(1);
		// Each failed request gives its connection back, so the ones after it still go out.
		File nowhere = new File(temp.getRoot(), "no/such/folder.txt");
		for (int i = 0; i < 2; i++) {
			client.startGetMethodToFile(server.url("/echo"), 0, nowhere);
			assertEquals(CCPHttpClient.ERROR_FILE_IOEXCEPTION, recorder.next().error);
		}

		assertEquals(CCPHttpClient.ERROR_RESPONSE_4XX, get(client, "/missing").error);
		assertEquals(CCPHttpClient.ERROR_RESPONSE_5XX, get(client, "/broken").error);
		assertEquals(CCPHttpClient.ERROR_EXECUTE_UNKNOWNHOST, get(client, "http://nowhere.invalid/").error);
		assertEquals(CCPHttpClient.ERROR_EXECUTE_SOCKETIMEOUT, get(client, "/silent").error);
		for (int i = 0; i < 3; i++) {
			assertEquals(CCPHttpClient.ERROR_RESPONSE_OVER_LIMIT, get(client, "/huge").error);
		}
	}

	@Test
	public void requestStillQueuedWhenItsTimeoutRunsOutEndsInTimeoutBeforeSent() throws Exception {
		// The drips hold both workers for longer than the cleaner's longest wait.
		server.on("/drip", exchange -> drip(exchange, 75));
		CCPHttpClient client = start(1);
		client.startGetMethod(server.url("/drip"), 0);
		client.startGetMethod(server.url("/drip"), 0);
		long queued = client.startGetMethod(server.url("/echo"), 0);

		Event event = recorder.next();
		assertEquals(queued, event.request.getMethodIndex());
		assertEquals(CCPHttpClient.ERROR_TIMEOUT_BEFORE_SENT, event.error);
	}

	@Test
	public void cancelledRequestsGetNoCallbackAndTheClientGoesOn() throws Exception {
		server.on("/drip", exchange -> drip(exchange, 100));
		CCPHttpClient client = start(30);
		long running = client.startGetMethod(server.url("/drip"), 0);
		client.startGetMethod(server.url("/drip"), 0);
		server.next();
		server.next();
		long queued = client.startGetMethod(server.url("/echo"), 0);

		client.cancelRequestbyId(queued);
		client.cancelRequestbyId(running);
		client.cancelRequest();
		long next = client.startGetMethod(server.url("/echo"), 0);

		Event event = recorder.next();
		assertEquals(next, event.request.getMethodIndex());
		assertEquals(CCPHttpClient.SUCCESS_CCPHTTPCLIENT, event.error);
		assertNull(recorder.events.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void redirectsWithAbsoluteAndRelativeLocationReachTheTarget() throws Exception {
		server.on("/x", exchange -> reply(exchange, 200, "target"));
		server.on("/absolute", exchange -> {
			exchange.getResponseHeaders().set("Location", server.url("/x"));
			reply(exchange, 302, "moved");
		});
		server.on("/relative", exchange -> {
			exchange.getResponseHeaders().set("Location", "/x");
			reply(exchange, 302, "moved");
		});
		CCPHttpClient client = start(10);

		for (String path : new String[] { "/absolute", "/relative" }) {
			Event event = get(client, path);
			assertEquals(path, CCPHttpClient.SUCCESS_CCPHTTPCLIENT, event.error);
			assertEquals(path, "target", EntityUtils.toString(event.response.getEntity()));
		}
	}

	@Test
	public void cookiesAreSentAndKeptOnlyWhenEnabled() throws Exception {
		server.on("/set", exchange -> {
			exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
			reply(exchange, 200, "set");
		});
		CCPHttpClient client = start(10);

		for (boolean enabled : new boolean[] { true, false }) {
			client.setCookieStore(new BasicCookieStore());
			client.enableCookieContent(enabled);
			assertEquals(CCPHttpClient.SUCCESS_CCPHTTPCLIENT, get(client, "/set").error);
			assertEquals(CCPHttpClient.SUCCESS_CCPHTTPCLIENT, get(client, "/echo").error);
			server.next();
			assertEquals("enabled " + enabled, enabled ? "session=abc" : null,
					server.next().headers.getFirst("Cookie"));
			assertEquals("enabled " + enabled, enabled ? 1 : 0, client.getCookieStore().getCookies().size());
		}
	}

	@Test
	public void disconnectStopsTheWorkersAndTheCleaner() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		CCPHttpClient client = new CCPHttpClient();
		client.initRequest(recorder, 1, 10);
		List<Thread> started = new ArrayList<>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getName().matches("Http(Worker|Cleaner)Thread\\d*")) {
				started.add(thread);
			}
		}
		assertEquals(3, started.size());

		client.disconnect();
		for (Thread thread : started) {
			thread.join(5000);
			assertFalse(thread.getName(), thread.isAlive());
		}
	}
}
