/*
 * Runs the app's launcher under Robolectric against a local switch and picture server, then prints
 * the text each screen shows. It starts both servers, registers contacts and writes the
 * MobileDialer preferences that ITelMobileDialerGUI.onCreate reads, so the activity must be built
 * only after that write. It then drives the main looper until SIPProvider reports registration or
 * five seconds pass. Next it walks the launcher and both tabs with print. Finally it stops SIP and
 * closes both servers.
 */
package com.elvalio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.stubs.ContactsProviderStub;
import com.elvalio.stubs.ProfilePictureServer;
import com.elvalio.stubs.StubSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: does the host's part (stand-ins, settings), launches the launcher, prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        StubSwitch sw = new StubSwitch();
        sw.start();
        ProfilePictureServer pictures = new ProfilePictureServer().start();
        ContactsProviderStub.register();
        ContactsProviderStub.addContact("Alice", true, "5551001");
        ContactsProviderStub.addContact("Bob", false, "5551002");
        // These are the keys ITelMobileDialerGUI reads in onCreate; switch_port carries the port
        // the switch actually listens on, and profile_picture_url points at the picture server.
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("username", "5550000").putString("password", "secret")
                .putString("switch_host", "127.0.0.1").putInt("switch_port", sw.getPort())
                .putString("profile_picture_url", pictures.url()).commit();
        ITelMobileDialerGUI gui = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
        // Idling the main looper runs whatever has been posted to it; the loop ends on
        // registration or after 5000 ms, checking every 10 ms, so an unreachable switch prints
        // false instead of hanging.
        for (long end = System.currentTimeMillis() + 5000; !SIPProvider.registered && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        System.out.println("registered with the switch: " + SIPProvider.registered);
        print("launcher", gui.getWindow().getDecorView());
        for (String tab : new String[] { "contacts", "messages" }) {
            gui.getTabHost().setCurrentTabByTag(tab);
            shadowOf(Looper.getMainLooper()).idle();
            // A tab's content activity is kept by the TabActivity's LocalActivityManager under the
            // tab's tag; when that activity is an ActivityGroup, the visible screen is the
            // activity it currently hosts.
            Activity child = gui.getLocalActivityManager().getActivity(tab);
            if (child instanceof android.app.ActivityGroup)
                child = ((android.app.ActivityGroup) child).getLocalActivityManager().getCurrentActivity();
            print(tab + " tab", child.getWindow().getDecorView());
        }
        // SIP is stopped while the switch is still open, and only then are the servers closed.
        SIPProvider.getInstance().stop();
        sw.close();
        pictures.close();
    }

    /**
     * Produces one line per screen, the title followed by every visible non-empty text in
     * depth-first order, e.g. "== contacts tab: [A] [5551001]".
     */
    private static void print(String title, View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        System.out.println("== " + title + ":" + out);
    }

    private static void collect(View v, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with all its children, so hidden screens
        // add nothing.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append(" [").append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }
}
