package comp.hp.ij.common.ccphttpclient;

import static comp.hp.ij.common.ccphttpclient.LocalServer.reply;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;

import com.android.providers.telephony.CarriersProvider;

import comp.hp.ij.common.ccphttpclient.LocalServer.Received;
import comp.hp.ij.common.ccphttpclient.LocalServer.Recorder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The three ways to set the proxy. The proxy is a local server: a proxied request carries the
 * absolute URI of its origin, which is never looked up.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyTest {

	private static final Path PROXY_FILE = Paths.get("/data/app/proxy.txt");
	private static final String ORIGIN = "http://origin.invalid/page";

	private LocalServer proxy;
	private LocalServer origin;
	private final Recorder recorder = new Recorder();
	private CCPHttpClient client;

	@Before
	public void startServers() throws IOException {
		proxy = new LocalServer();
		proxy.on("/", exchange -> {
			if (exchange.getRequestURI().getQuery() != null
					&& exchange.getRequestHeaders().getFirst("Proxy-Authorization") == null) {
				exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
				reply(exchange, 407, "who are you");
			} else {
				reply(exchange, 200, "through the proxy");
			}
		});
		origin = new LocalServer();
		origin.on("/", exchange -> reply(exchange, 200, "direct"));
		client = new CCPHttpClient();
	}

	@After
	public void putTheSettingsBack() throws IOException {
		client.disconnect();
		proxy.close();
		origin.close();
		Files.deleteIfExists(PROXY_FILE);
		CCPHttpClient.setProxyEnabled(false);
		CCPHttpClient.setProxyHost(null, -1);
		CCPHttpClient.setProxyAuth(null, null);
	}

	/** Gets the URL and returns the request that reached the proxy, or null where it went direct. */
	private Received getThroughProxy(String url) throws Exception {
		client.startGetMethod(url, 0);
		assertEquals(CCPHttpClient.SUCCESS_CCPHTTPCLIENT, recorder.next().error);
		return proxy.received.poll();
	}

	/** An origin URL that the proxy answers with a Basic challenge until credentials come. */
	private void assertProxiedWithCredentials(String user, String password) throws Exception {
		client.startGetMethod(ORIGIN + "?auth", 0);
		assertEquals(CCPHttpClient.SUCCESS_CCPHTTPCLIENT, recorder.next().error);
		assertEquals(ORIGIN + "?auth", proxy.next().uri);
		String credentials = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(UTF_8));
		assertEquals("Basic " + credentials, proxy.next().headers.getFirst("Proxy-Authorization"));
	}

	@Test
	public void carriersRowSetsTheProxyAndTellsObservers() throws Exception {
		Robolectric.setupContentProvider(CarriersProvider.class, "telephony");
		Context context = RuntimeEnvironment.getApplication();
		AtomicInteger changes = new AtomicInteger();
		CCPHttpClientHelper.registerProxySettingContentObserver(context, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changes.incrementAndGet();
			}
		});
		client.initRequest(recorder, 1, 10);

		ContentValues row = new ContentValues();
		row.put("proxy", "127.0.0.1");
		row.put("port", String.valueOf(proxy.port()));
		row.put("user", "carrier");
		row.put("password", "secret");
		context.getContentResolver().insert(CCPHttpClientHelper.sCurrentCarrierUri, row);
		assertEquals(1, changes.get());
		assertTrue(CCPHttpClientHelper.loadProxySettings(context));
		assertProxiedWithCredentials("carrier", "secret");

		row.putNull("proxy");
		context.getContentResolver().insert(CCPHttpClientHelper.sCurrentCarrierUri, row);
		assertFalse(CCPHttpClientHelper.loadProxySettings(context));
		assertNull(getThroughProxy(origin.url("/")));
	}

	@Test
	public void proxyFileIsReadByInitRequest() throws Exception {
		Files.createDirectories(PROXY_FILE.getParent());
		Files.write(PROXY_FILE, ("true\n" + proxy.url("/") + "\n").getBytes(UTF_8));
		client.initRequest(recorder, 1, 10);
		assertEquals(ORIGIN, getThroughProxy(ORIGIN).uri);

		Files.write(PROXY_FILE, ("off\n" + proxy.url("/") + "\n").getBytes(UTF_8));
		assertTrue(CCPHttpClient.loadProxySetting());
		assertNull(getThroughProxy(origin.url("/")));
	}

	@Test
	public void proxyUrlInCodeCarriesItsCredentials() throws Exception {
		client.initRequest(recorder, 1, 10);
		CCPHttpClient.setProxyUrl("http://coder:pass@127.0.0.1:" + proxy.port());
		CCPHttpClient.setProxyEnabled(true);
		assertProxiedWithCredentials("coder", "pass");
	}
}
