/*
 * Drives MainActivity's HomeFragment end to end under Robolectric. Each test logs a user in by
 * writing "UserPrefs", starts the activity and polls with TestSupport.await, because answers come
 * back on other threads. The tests cover the device spinner and refresh, the empty state, adding
 * devices by QR scan after the camera permission, answers that arrive after the screen is gone,
 * relay switches over a WebSocket, and reconnecting after a stop or a back-stack return. Private
 * fields are reached by reflection: SwipeRefreshLayout's listener, to refresh without a gesture,
 * and the fragment's webSocketClient, to see the connection.
 */
package dranerex.smart.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.client.android.Intents;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import dranerex.smart.home.fragment.HomeFragment;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    /**
     * commit() writes synchronously, so the fragment finds the logged-in user as soon as setup()
     * creates, starts and resumes the activity.
     */
    private void openHome(int userId) {
        RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("is_logged_in", true).putInt("user_id", userId).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private Spinner spinner() {
        return activity.findViewById(R.id.spinner_devices);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Calls the listener that SwipeRefreshLayout keeps in its private mListener field, as a pull
     * gesture would; if that field name changes, getDeclaredField throws NoSuchFieldException.
     */
    private void refresh() throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_refresh_layout))).onRefresh();
    }

    /**
     * Takes the fragment that currently sits in content_frame; a null result means it holds no
     * client at that moment.
     */
    private WebSocketClient relayClient() {
        try {
            Field client = HomeFragment.class.getDeclaredField("webSocketClient");
            client.setAccessible(true);
            return (WebSocketClient) client.get(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Leaves the screen, as Back does, while the server's answer waits for the main thread. */
    private void leaveBeforeTheAnswerIsHandled() throws InterruptedException {
        // Waits up to 10 s of wall time until the paused main looper has a queued task, meaning
        // the answer has been posted but the fragment has not handled it yet.
        long end = System.currentTimeMillis() + 10_000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse("no answer within 10 s", shadowOf(Looper.getMainLooper()).isIdle());
        // Destroying first and idling afterwards makes the queued answer run after the fragment's
        // view is gone; the test passes as long as that throws nothing.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheUsersDevicesAndRefreshes() throws Exception {
        // The test expects the server to name DRX-1001 "Living Room" and DRX-1002 "Bedroom",
        // listed in the order they were given.
        int userId = TestSupport.newUserWithDevices("DRX-1001", "DRX-1002");
        openHome(userId);
        TestSupport.await(() -> spinner().getCount() == 2);
        assertEquals("Living Room", spinner().getItemAtPosition(0));
        assertEquals("Bedroom", spinner().getItemAtPosition(1));
        assertEquals(0, spinner().getSelectedItemPosition());
        assertEquals("Living Room", text(R.id.selected_device_name));
        assertEquals("DRX-1001", text(R.id.selected_device_id));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toggle_switches_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.text_no_devices).getVisibility());
        // The LED blinks, so after 2000 ms of looper time its visibility must differ from the
        // sampled value.
        int led = activity.findViewById(R.id.led_indicator).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNotEquals(led, activity.findViewById(R.id.led_indicator).getVisibility());

        // The device is added directly at the server, so only the refresh can make the third entry
        // appear.
        TestSupport.post("add_device.php", new JSONObject().put("user_id", userId).put("device_id", "DRX-1006"));
        refresh();
        TestSupport.await(() -> spinner().getCount() == 3);
        assertEquals("Office", spinner().getItemAtPosition(2));
    }

    @Test
    public void noDevicesShowsTheEmptyText() throws Exception {
        // No ids gives a user with no devices.
        openHome(TestSupport.newUserWithDevices());
        TestSupport.await(() -> activity.findViewById(R.id.text_no_devices).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, spinner().getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.toggle_switches_container).getVisibility());
    }

    /** Hands the scanner's result back, as zxing's capture activity would. */
    private void answerScan(String contents) {
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intents.Scan.ACTION, scan.intent.getAction());
        Intent result = contents == null ? null : new Intent().putExtra(Intents.Scan.RESULT, contents);
        shadowOf(activity).receiveResult(scan.intent, contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }

    @Test
    public void addsADeviceByQrScan() throws Exception {
        openHome(TestSupport.newUserWithDevices());
        // isShown also requires every parent to be visible, unlike a plain visibility check.
        TestSupport.await(() -> activity.findViewById(R.id.text_no_devices).isShown());
        activity.findViewById(R.id.btn_scan_qr).performClick();
        // Camera permission is not granted yet, so the first click must ask for it instead of
        // opening the scanner.
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, ask.requestedPermissions[0]);
        // The only activity started so far is the system's permission request, not the scanner.
        assertNotEquals(Intents.Scan.ACTION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Granting in the shadow and then delivering the result mimics the user's answer; the
        // scanner must start after this, which answerScan checks by its action.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        answerScan("DRX-1003");
        TestSupport.await(() -> spinner().getCount() == 1);
        assertEquals("Kitchen", spinner().getItemAtPosition(0));

        // The permission is now held, so this and later clicks open the scanner at once.
        activity.findViewById(R.id.btn_scan_qr).performClick();
        answerScan("DRX-9999");
        // Unknown and already-assigned ids are refused with the server's message; a cancel is
        // handled without a request, so its toast is checked without waiting, and the spinner
        // keeps its single entry.
        TestSupport.await(() -> "Unknown device ID".equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.btn_scan_qr).performClick();
        answerScan("DRX-1003");
        TestSupport.await(() -> "Device is already assigned".equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.btn_scan_qr).performClick();
        answerScan(null);
        assertEquals("Scan cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(1, spinner().getCount());
    }

    @Test
    public void answersAfterLeavingTheScreenAreDropped() throws Exception {
        openHome(999999); // no such account: the fetch answers with an error
        TestSupport.await(() -> "User not found".equals(ShadowToast.getTextOfLatestToast()));
        // The refresh's error answer is the one left queued when the screen is left.
        refresh();
        leaveBeforeTheAnswerIsHandled();

        // The same check for the add request started by a scan.
        openHome(TestSupport.newUserWithDevices());
        TestSupport.await(() -> activity.findViewById(R.id.text_no_devices).isShown());
        // Granted up front, so the click goes straight to the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.btn_scan_qr).performClick();
        answerScan("DRX-9999"); // no such device: the add answers with an error
        leaveBeforeTheAnswerIsHandled();
    }

    @Test
    public void switchesFollowAndCommandTheRelay() throws Exception {
        BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        // A second client registers as a controller of DRX-1004 and sets relay 3 ON before the app
        // connects, so the app has to show a state it did not set itself.
        WebSocketClient other = new WebSocketClient(new URI(System.getProperty("dranerex.relay_url"))) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                send("{\"type\":\"controller\",\"deviceId\":\"DRX-1004\"}");
                send("{\"type\":\"set\",\"deviceId\":\"DRX-1004\",\"relayNum\":\"3\",\"state\":\"ON\"}");
            }

            @Override
            public void onMessage(String message) {
                try {
                    received.add(new JSONObject(message));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        assertTrue(other.connectBlocking(5, TimeUnit.SECONDS));
        // These two polls drain the answers to the registration and the set, so the next poll sees
        // only what the app sends.
        assertEquals("fullState", received.poll(5, TimeUnit.SECONDS).getString("type"));
        assertEquals("ON", received.poll(5, TimeUnit.SECONDS).getString("state"));

        openHome(TestSupport.newUserWithDevices("DRX-1004"));
        // On connect the app must show relay 3 ON and leave relay 2 OFF.
        TestSupport.await(() -> text(R.id.switch_toggle_3).equals("ON"));
        assertEquals("OFF", text(R.id.switch_toggle_2));
        // The spinner's selection may reconnect once more: flip only while the connection is open.
        TestSupport.await(() -> relayClient() != null && relayClient().isOpen());

        // Clicking an OFF switch must reach the other client as a "state" message with the relay
        // number as a string.
        activity.findViewById(R.id.switch_toggle_2).performClick();
        JSONObject state = received.poll(5, TimeUnit.SECONDS);
        assertEquals("state", state.getString("type"));
        assertEquals("DRX-1004", state.getString("deviceId"));
        assertEquals("2", state.getString("relayNum"));
        assertEquals("ON", state.getString("state"));

        // The reverse direction: a set from the other client must turn on the app's switch 4.
        other.send("{\"type\":\"set\",\"deviceId\":\"DRX-1004\",\"relayNum\":\"4\",\"state\":\"ON\"}");
        TestSupport.await(() -> text(R.id.switch_toggle_4).equals("ON"));
        other.closeBlocking();
    }

    @Test
    public void leavingAndReturningToTheScreen() throws Exception {
        openHome(TestSupport.newUserWithDevices("DRX-1005"));
        TestSupport.await(() -> relayClient() != null && relayClient().isOpen());
        WebSocketClient open = relayClient();
        // The client is closed while the activity is stopped; after 6 s of looper time the
        // fragment must have dropped it, and it must open a new one after restart and resume.
        controller.pause().stop();
        open.closeBlocking(); // returns once the client's onClose has run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(relayClient());
        controller.restart().resume();
        TestSupport.await(() -> relayClient() != null && relayClient().isOpen());

        // Back from a screen on the back stack gives the fragment a new view.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new Fragment()).addToBackStack(null).commit();
        TestSupport.await(() -> spinner() == null);
        activity.getSupportFragmentManager().popBackStack();
        // Popping the back stack gives HomeFragment a new view, which must fill the spinner again;
        // "Porch" is the name expected for DRX-1005.
        TestSupport.await(() -> spinner() != null && spinner().getCount() == 1);
        assertEquals("Porch", spinner().getItemAtPosition(0));
    }
}
