/*
 * Exercises LoginSignup under Robolectric: a refused and then accepted login, a signup followed by
 * a refused duplicate and a login with the prefilled mobile, and empty fields refused without any
 * request. Each test builds a fresh activity after StandIns.start(), types straight into the
 * fields and waits on toasts or isFinishing, because answers arrive asynchronously.
 */
package dranerex.smart.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class LoginSignupTest {
    private LoginSignup activity;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        activity = Robolectric.buildActivity(LoginSignup.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void awaitToast(String text) throws InterruptedException {
        TestSupport.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logInAfterAWrongPassword() throws Exception {
        // The account is created directly at the server, so this test uses the screen only to log
        // in.
        TestSupport.post("signup.php", new JSONObject().put("name", "Asha").put("email", "asha@example.com")
                .put("mobile", "9100000001").put("password", "right"));
        type(R.id.et_login_mobile, "9100000001");
        type(R.id.et_login_password, "wrong");
        click(R.id.btn_login);
        awaitToast("Invalid mobile number or password");
        // A refused login must not start any activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        type(R.id.et_login_password, "right");
        click(R.id.btn_login);
        // finish() follows startActivity on success, so once the activity is finishing the started
        // intent can be read.
        TestSupport.await(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("is_logged_in", false));
        // The id is assigned by the server, so the test only checks that it is positive.
        assertTrue(prefs.getInt("user_id", -1) > 0);
        assertEquals("Asha", prefs.getString("user_name", null));
        assertEquals("asha@example.com", prefs.getString("user_email", null));
    }

    @Test
    public void signUpThenLogInAndSameMobileAgainIsRefused() throws Exception {
        click(R.id.tv_signup_link);
        // The link hides the login form's layout and shows the signup one.
        assertTrue(activity.findViewById(R.id.btn_signup).isShown());
        assertFalse(activity.findViewById(R.id.btn_login).isShown());
        type(R.id.et_signup_name, "Ravi");
        type(R.id.et_signup_email, "ravi@example.com");
        type(R.id.et_signup_mobile, "9100000002");
        type(R.id.et_signup_password, "pass1");
        click(R.id.btn_signup);
        // On success the screen returns to the login form; the wait ends when its button becomes
        // visible.
        TestSupport.await(() -> activity.findViewById(R.id.btn_login).isShown());

        // The signup fields still hold the same values, so a second submit exercises the server's
        // duplicate check.
        click(R.id.tv_signup_link);
        click(R.id.btn_signup);
        awaitToast("Mobile number already registered");

        click(R.id.tv_login_link);
        // Signup copied the mobile into the login field.
        assertEquals("9100000002", ((EditText) activity.findViewById(R.id.et_login_mobile)).getText().toString());
        type(R.id.et_login_password, "pass1");
        click(R.id.btn_login);
        TestSupport.await(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() throws Exception {
        // With only a mobile typed, login is refused at once; no request is made, so the toast is
        // checked without waiting.
        type(R.id.et_login_mobile, "9100000003");
        click(R.id.btn_login);
        assertEquals("Please enter mobile and password", ShadowToast.getTextOfLatestToast());
        click(R.id.tv_signup_link);
        type(R.id.et_signup_name, "Meena");
        type(R.id.et_signup_mobile, "9100000003");
        type(R.id.et_signup_password, "pass");
        click(R.id.btn_signup);
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
        // A direct login failing shows that the incomplete signup never reached the server.
        JSONObject login = TestSupport.post("login.php", new JSONObject().put("mobile", "9100000003").put("password", "pass"));
        assertEquals("error", login.getString("status"));
    }
}
