package dranerex.smart.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import dranerex.smart.home.api.Const;

/** Waits for the stand-ins' answers, and sets up their data as a second client would. */
public final class TestSupport {
    private static int accounts;

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, as the network answers on other threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        assertTrue("condition not met within 10 s", condition.getAsBoolean());
    }

    /** POSTs a JSON body to an endpoint of the backend stand-in, as a second client would. */
    public static JSONObject post(String endpoint, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Const.BASE_URL + endpoint).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Makes an account with the given devices and returns its user_id. */
    public static int newUserWithDevices(String... deviceIds) throws Exception {
        String mobile = "700000" + (++accounts);
        post("signup.php", new JSONObject().put("name", "Tester").put("email", "t@example.com")
                .put("mobile", mobile).put("password", "secret"));
        int userId = post("login.php", new JSONObject().put("mobile", mobile).put("password", "secret"))
                .getJSONObject("user_data").getInt("user_id");
        for (String deviceId : deviceIds) {
            post("add_device.php", new JSONObject().put("user_id", userId).put("device_id", deviceId));
        }
        return userId;
    }
}
