/*
 * Checks the splash screen's timing and routing. Logged out, it shows the app name, a progress bar
 * and an animated logo, then opens LoginSignup at 3500 ms. Logged in, it stores the user's name,
 * email and links in "UserPrefs" before opening MainActivity, and an unknown user gets the
 * server's message and is sent to LoginSignup. Time is advanced on the paused main looper, so the
 * checks do not depend on the wall clock.
 */
package dranerex.smart.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void loggedOutShowsSplashThenLoginSignup() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create();
        // The delay is measured from create(): idling up to created + 3499 ms must not navigate,
        // and one more millisecond must.
        long created = SystemClock.uptimeMillis();
        SplashActivity splash = controller.start().resume().visible().get();
        assertEquals("Dranerex Smart Home", ((TextView) splash.findViewById(R.id.tvAppName)).getText().toString());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.progressBar).getVisibility());
        assertTrue(splash.findViewById(R.id.ivLogo).getAnimation() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 3499 - SystemClock.uptimeMillis()));
        assertFalse(splash.isFinishing());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginSignup.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void loggedInFetchesUserDataThenOpensMain() throws Exception {
        int userId = TestSupport.newUserWithDevices();
        // commit() makes the login state readable before the activity is built.
        prefs.edit().putBoolean("is_logged_in", true).putInt("user_id", userId).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The wait ends once user_name is written; the test expects the other values from the same
        // fetch to be present by then.
        TestSupport.await(() -> prefs.contains("user_name"));
        assertEquals("Tester", prefs.getString("user_name", null));
        assertEquals("t@example.com", prefs.getString("user_email", null));
        assertEquals("https://youtube.example/dranerex", prefs.getString("youtube_link", null));
        assertEquals("https://dranerex.example/about", prefs.getString("about_us_link", null));
        // The 3500 ms delay also applies to a logged-in user.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void unknownUserShowsMessageThenOpensLoginSignup() throws Exception {
        prefs.edit().putBoolean("is_logged_in", true).putInt("user_id", 999999).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.await(() -> "User not found".equals(ShadowToast.getTextOfLatestToast()));
        // Even when the lookup fails, the test expects the link values from the response to be
        // stored.
        assertEquals("https://whatsapp.example/dranerex", prefs.getString("whatsapp_link", null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        // An unknown user is routed to LoginSignup rather than MainActivity.
        assertEquals(LoginSignup.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
