package example;

import android.content.Context;

import com.app.tracking.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * What an app does with the library, from launch to close. Run it against the stand-in:
 * java stubs/TrackingServer.java 0123456789abcdef   (one terminal)
 * mvn test -Dtest=TrackerExample                      (another)
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerExample {

	@Test
	public void appSession() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Tracker tracker = Tracker.getInstance();

		// sent() counts log lines, so logging is switched on before anything is tracked.
		tracker.setLoggingEnabled(true);
		tracker.startSession(ctx, false, "test");
		tracker.initAdTracking(ctx, false, "ad-0001", "uuid-0001", "shop-0001", "0123456789abcdef", "user-0001");

		tracker.trackEvent(ctx, "10");
		tracker.trackOrder(ctx, false, "25000", "P-100", "ORDER-0001", "rkey-01", "2026-12-12 09:30:00", "coupon", "Seoul");
		tracker.trackTransfer(ctx, "rkey-01", "https://shop.example/event?id=7");
		tracker.trackSessionEnd(ctx, false, "rkey-01", "");

		// the queue logs "message : q=..." after each request it has sent
		for (int i = 0; i < 100 && sent() < 4; i++) {
			Thread.sleep(100);
		}
		System.out.println(sent() + " events sent");
	}

	private static long sent() {
		// ShadowLog keeps every tag's output, so all "message : " lines count.
		return ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith("message : ")).count();
	}
}
