/*
 * Starts a separate local HTTPS server process that is given the same key as the tracker, and
 * copies every line it prints into a shared queue on a background thread. startServer must finish
 * before any test, and startTracking re-initialises session and ad tracking with the "-1" ids
 * before each test. Each test then calls Tracker as an app would and uses event() to wait for the
 * printed line carrying its own rkey, parsing it into a map of query fields. The queue is never
 * cleared, so event() skips and drops lines left over from earlier tests.
 */
package com.app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Each job of Tracker, called as an app calls it, checked at stubs/TrackingServer.java,
 * which decrypts every event that reaches it and prints it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
	private static final String HOST = "test";
	/**
	 * The server gets this key on its command line and the tracker gets it in initAdTracking; if
	 * the two differ, the server prints its failure text and no line ever matches a mark.
	 */
	private static final String KEY = "0123456789abcdef";
	/**
	 * Matches timestamps shaped like 2026-12-01 10:00:00.
	 */
	private static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";

	private static Process server;
	private static final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final Tracker tracker = Tracker.getInstance();

	@BeforeClass
	public static void startServer() throws Exception {
		// Runs the server with the same java executable as the tests, falling back to "java" on
		// the PATH when the command is unknown.
		String java = ProcessHandle.current().info().command().orElse("java");
		// The relative path resolves against the working directory, so the tests must run from the
		// project root; stderr is inherited so that server errors show in the test output.
		server = new ProcessBuilder(java, "stubs/TrackingServer.java", KEY)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Draining stdout keeps the child process from blocking on a full pipe and makes each
		// printed event available to event().
		Thread reader = new Thread(() -> {
			try (BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
				for (String line; (line = out.readLine()) != null; ) {
					lines.add(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// As a daemon, the reader does not keep the JVM alive once the tests end.
		reader.setDaemon(true);
		reader.start();
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			// A successful connect only proves the port is listening; try-with-resources closes
			// the probe socket at once.
			try (Socket socket = new Socket("127.0.0.1", 443)) {
				return;
			} catch (Exception e) {
				// Fails early if the process has exited, for example because it could not bind
				// port 443, or if 30 seconds have passed.
				assertTrue("the stand-in does not listen on 443", server.isAlive() && System.currentTimeMillis() < deadline);
				Thread.sleep(200);
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void startTracking() {
		tracker.startSession(ctx, false, HOST);
		// Tests that call initAdTracking again rely on these ids as the values already in place.
		tracker.initAdTracking(ctx, false, "ad-1", "uuid-1", "shop-1", KEY, "unique-1");
	}

	/** The fields of the next event that the stand-in prints with the given text in it. */
	private static Map<String, String> event(String mark) throws InterruptedException {
		// One 20-second budget covers all polls; once it is used up, poll gets a non-positive
		// timeout, returns null on an empty queue, and the assertion fails.
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			String line = lines.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			assertNotNull("no event with " + mark, line);
			if (line.contains(mark)) {
				assertTrue(line, line.startsWith(HOST + ".tracking-service.example "));
				Map<String, String> fields = new HashMap<>();
				// Drops everything up to the first space, then splits each pair at its first '=':
				// "test.tracking-service.example price=1500&pcode=P-7" gives {price=1500,
				// pcode=P-7}. Values stay URL-encoded, and a later duplicate key overwrites an
				// earlier one.
				for (String pair : line.substring(line.indexOf(' ') + 1).split("&")) {
					fields.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
				}
				return fields;
			}
		}
	}

	@Test
	public void sessionEndSendsTheSavedLaunchTimeAndNow() throws Exception {
		String launch = new PrefStore(ctx).load("APP_LAUNCH_TIME", "");
		assertTrue(launch, launch.matches(TIME));
		tracker.trackSessionEnd(ctx, false, "session-rkey", "30");

		Map<String, String> e = event("rkey=session-rkey");
		assertEquals(launch, e.get("appstime"));
		// Lexical comparison orders these fixed-width timestamps correctly.
		assertTrue(e.get("appetime"), e.get("appetime").matches(TIME) && e.get("appetime").compareTo(launch) >= 0);
		assertEquals(ctx.getPackageName(), e.get("package"));
		assertEquals("30", e.get("category"));
	}

	@Test
	public void adTrackingWithoutAsyncTaskKeepsTheGivenIds() throws Exception {
		tracker.initAdTracking(ctx, false, "ad-2", "uuid-2", "shop-2", KEY, "unique-2");
		tracker.trackEvent(ctx, "ids-given");

		Map<String, String> e = event("rkey=ids-given");
		assertEquals("shop-2", e.get("shop_id"));
		assertEquals("ad-2", e.get("adId"));
		assertEquals("uuid-2", e.get("common_uuid"));
		assertEquals("unique-2", e.get("unique"));
		assertFalse(e.containsKey("google_adId"));
	}

	@Test
	public void adTrackingWithAsyncTaskKeepsShopAndUniqueId() throws Exception {
		tracker.initAdTracking(ctx, true, "ad-3", "uuid-3", "shop-3", KEY, "unique-3");
		// sent at once, before the thread has looked up the advertising ID
		tracker.trackEvent(ctx, "ids-async");

		Map<String, String> e = event("rkey=ids-async");
		assertEquals("shop-3", e.get("shop_id"));
		assertEquals("unique-3", e.get("unique"));
		// The event goes out before the background lookup finishes, so adId and common_uuid still
		// hold the values set in startTracking.
		assertEquals("ad-1", e.get("adId"));
		assertEquals("uuid-1", e.get("common_uuid"));
		assertFalse(e.containsKey("google_adId"));
	}

	@Test
	public void installEventSendsTheTimeAndTheDelayAsRkey() throws Exception {
		tracker.trackEvent(ctx, "install-delay");

		Map<String, String> e = event("rkey=install-delay");
		assertTrue(e.get("notiopentime"), e.get("notiopentime").matches(TIME));
	}

	@Test
	public void orderEventSendsTheOrder() throws Exception {
		tracker.trackOrder(ctx, false, "1500", "P-7", "order-1", "order-rkey", "2026-12-01 10:00:00", "v1", "Seoul");

		Map<String, String> e = event("rkey=order-rkey");
		assertEquals("1500", e.get("price"));
		assertEquals("P-7", e.get("pcode"));
		assertEquals("order-1", e.get("ordernum"));
		assertEquals("2026-12-01 10:00:00", e.get("notiopentime"));
		assertEquals("v1", e.get("var"));
		assertEquals("Seoul", e.get("addr"));
		assertTrue(e.get("buytime"), e.get("buytime").matches(TIME));
	}

	@Test
	public void transferSendsTheUrlInBase64() throws Exception {
		String url = "https://shop.example/goods?id=12&from=push";
		tracker.trackTransfer(ctx, "transfer-rkey", url);

		Map<String, String> e = event("rkey=transfer-rkey");
		// trans_url should carry the exact URL, query string included, once decoded.
		assertEquals(url, new String(Base64.decode(e.get("trans_url"), Base64.DEFAULT)));
	}

	@Test
	public void loggingWritesUnderTheTagOnlyWhenOn() {
		tracker.setLoggingEnabled(false);
		ShadowLog.clear();
		tracker.initAdTracking(ctx, false, "ad-1", "uuid-1", "shop-1", KEY, "unique-1");
		assertTrue(ShadowLog.getLogsForTag("PowerAppTracking").isEmpty());

		tracker.setLoggingEnabled(true);
		tracker.initAdTracking(ctx, false, "ad-1", "uuid-1", "shop-1", KEY, "unique-1");
		assertFalse(ShadowLog.getLogsForTag("PowerAppTracking").isEmpty());
	}

	@Test
	public void sameOrderNumberTwiceIsSentOnce() throws Exception {
		tracker.trackOrder(ctx, false, "100", "P-1", "dup-A", "dup-rkey", "", "", "");
		tracker.trackOrder(ctx, false, "100", "P-1", "dup-A", "dup-rkey", "", "", "");
		tracker.trackOrder(ctx, false, "200", "P-2", "dup-B", "dup-rkey", "", "", "");

		// Lines are consumed in order, so if the repeated dup-A order were sent, the second call
		// would return dup-A and fail.
		assertEquals("dup-A", event("rkey=dup-rkey").get("ordernum"));
		assertEquals("dup-B", event("rkey=dup-rkey").get("ordernum"));
	}

	@Test
	public void emptyAddrOrDelayLeavesItsFieldsOut() throws Exception {
		tracker.trackOrder(ctx, false, "100", "P-1", "no-addr", "no-addr-rkey", "", "", "");
		tracker.trackSessionEnd(ctx, false, "no-delay-rkey", "");

		assertFalse(event("rkey=no-addr-rkey").containsKey("addr"));
		Map<String, String> end = event("rkey=no-delay-rkey");
		// An empty delay argument omits both package and category.
		assertFalse(end.containsKey("package") || end.containsKey("category"));
	}
}
