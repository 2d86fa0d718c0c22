/*
 * Shared steps for the Robolectric tests: draining and polling the main looper, sending presence
 * updates to the switch, and clearing singletons between tests.
 */
package com.elvalio.itelmobiledialer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.database.ContactManager;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppForegroundTracker;

import com.elvalio.stubs.StubSwitch;

import java.net.*;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

/** Shared test steps: run the main looper until a condition holds, and forget singletons (and the app's place in front). */
public final class TestUtil {
    private TestUtil() {
    }

    /**
     * Runs the tasks that are due now on the main looper.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 5 ms for up to 5 seconds, idling the main looper each time so that work posted
     * from other threads runs. After a final idle the condition is checked once more, and the
     * assertion fails if it still does not hold.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Another phone at the switch publishes its presence. */
    public static void publish(StubSwitch sw, String from, String body) throws Exception {
        // A bare SIP PUBLISH with CRLF line ends and an empty line before the body. The body is a
        // state and note joined by ";", such as "away;lunch".
        byte[] b = ("PUBLISH sip:x@h SIP/2.0\r\nFrom: <sip:" + from + "@h>\r\nTo: <sip:x@h>\r\n\r\n" + body).getBytes();
        // The request is sent once over UDP to the switch's loopback port, and the socket closes
        // after the send.
        try (var d = new DatagramSocket()) {
            d.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), sw.getPort()));
        }
    }

    /** Each Robolectric test has a new application: drop the singletons bound to the last one (stopping a started SIPProvider). */
    public static void reset() {
        Object sip = ReflectionHelpers.getStaticField(SIPProvider.class, "instance");
        // The provider is stopped only when one exists and its executor is still running, and stop
        // is called while the static field still holds it.
        ExecutorService ex = sip == null ? null : ReflectionHelpers.getField(sip, "executor");
        if (ex != null && !ex.isShutdown())
            SIPProvider.getInstance().stop();
        ReflectionHelpers.setStaticField(SIPProvider.class, "instance", null);
        SIPProvider.registered = false;
        ReflectionHelpers.setStaticField(ContactManager.class, "instance", null);
        // Clearing LocalBroadcastManager's singleton drops the receivers registered in the
        // previous test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AppForegroundTracker.markBackground();
    }
}
