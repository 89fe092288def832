/*
 * Login and signup screen: two forms in one layout, switched by the two links, each checking its
 * fields locally and then POSTing them as a JSON body through post(). A successful login stores
 * the user's id, name, email and a logged-in flag in "UserPrefs", starts MainActivity and finishes
 * this screen. A successful signup toasts the server's message, copies the mobile into the login
 * form and switches to it. A non-success status, an unreadable response or a network error ends in
 * a toast and leaves the screen as it was.
 */
package dranerex.smart.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import dranerex.smart.home.api.Const;

public class LoginSignup extends AppCompatActivity {
    private static final String TAG = "LoginSignup";
    private SharedPreferences preferences;
    private RequestQueue requestQueue;
    private View loginForm, signupForm;
    private EditText etLoginMobile, etLoginPassword;
    private EditText etSignupName, etSignupEmail, etSignupMobile, etSignupPassword;

    /**
     * Success callback that may throw JSONException; post() catches it and shows a parse-error
     * toast, so callers can read required keys without their own try.
     */
    private interface OnSuccess {
        void onSuccess(JSONObject response) throws JSONException;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_signup);
        this.preferences = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        this.requestQueue = Volley.newRequestQueue(this, new CustomHurlStack());
        etLoginMobile = findViewById(R.id.et_login_mobile);
        etLoginPassword = findViewById(R.id.et_login_password);
        etSignupName = findViewById(R.id.et_signup_name);
        etSignupEmail = findViewById(R.id.et_signup_email);
        etSignupMobile = findViewById(R.id.et_signup_mobile);
        etSignupPassword = findViewById(R.id.et_signup_password);
        // Each form is the layout that holds its button.
        loginForm = (View) findViewById(R.id.btn_login).getParent();
        signupForm = (View) findViewById(R.id.btn_signup).getParent();
        findViewById(R.id.tv_signup_link).setOnClickListener(v -> showLoginForm(false));
        findViewById(R.id.tv_login_link).setOnClickListener(v -> showLoginForm(true));
        findViewById(R.id.btn_login).setOnClickListener(v -> login());
        findViewById(R.id.btn_signup).setOnClickListener(v -> signup());
    }

    /**
     * Shows exactly one form: true shows login and hides signup, false does the opposite.
     */
    private void showLoginForm(boolean login) {
        loginForm.setVisibility(login ? View.VISIBLE : View.GONE);
        signupForm.setVisibility(login ? View.GONE : View.VISIBLE);
    }

    private void login() {
        // The mobile is trimmed but the password is kept as typed, so spaces in it are sent.
        String mobile = etLoginMobile.getText().toString().trim();
        String password = etLoginPassword.getText().toString();
        // Checked before any request, so a blank field never reaches the server.
        if (mobile.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Please enter mobile and password", Toast.LENGTH_SHORT).show();
            return;
        }
        post(Const.LOGIN_URL, response -> {
            // A missing user_data or a missing key inside it throws here, before the edit, so
            // nothing is stored and the parse-error toast is shown instead.
            JSONObject userData = response.getJSONObject("user_data");
            preferences.edit()
                    .putInt(Const.PREF_USER_ID, userData.getInt("user_id"))
                    .putString(Const.PREF_USER_NAME, userData.getString("user_name"))
                    .putString(Const.PREF_USER_EMAIL, userData.getString("user_email"))
                    .putBoolean(Const.PREF_IS_LOGGED_IN, true)
                    .apply();
            // Finishing removes this screen, so Back from MainActivity does not come back to it.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }, "mobile", mobile, "password", password);
    }

    private void signup() {
        String name = etSignupName.getText().toString().trim();
        String email = etSignupEmail.getText().toString().trim();
        String mobile = etSignupMobile.getText().toString().trim();
        String password = etSignupPassword.getText().toString();
        // Email is only checked for being non-empty, not for its format.
        if (name.isEmpty() || email.isEmpty() || mobile.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Please fill in all fields", Toast.LENGTH_SHORT).show();
            return;
        }
        post(Const.SIGNUP_URL, response -> {
            Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
            // The signup fields keep their text; only the login mobile is prefilled, so the user
            // has to type just the password.
            etLoginMobile.setText(mobile);
            showLoginForm(true);
        }, "name", name, "email", email, "mobile", mobile, "password", password);
    }

    /**
     * POSTs the fields (name, value, ...) as a JSON body; a "success" status goes to onSuccess, any
     * other shows the server's message.
     */
    private void post(String url, OnSuccess onSuccess, String... fields) {
        JSONObject body = new JSONObject();
        try {
            // Fields are read in name, value pairs: ("mobile", m, "password", p) becomes
            // {"mobile": m, "password": p}, and a repeated name keeps the later value.
            for (int i = 0; i < fields.length; i += 2) {
                body.put(fields[i], fields[i + 1]);
            }
        } catch (JSONException e) {
            // A failure while building the body stops before anything is queued, with only a log
            // line.
            Log.e(TAG, "JSONException in request body", e);
            return;
        }
        // Volley runs both listeners on the main thread, so they can show toasts and change views
        // directly.
        requestQueue.add(new JsonObjectRequest(Request.Method.POST, url, body, response -> {
            Log.d(TAG, "Response from " + url + ": " + response);
            try {
                // A missing "status" key throws and ends in the parse-error toast; any value other
                // than "success" shows the server's "message" instead.
                if (response.getString("status").equals("success")) {
                    onSuccess.onSuccess(response);
                } else {
                    Toast.makeText(this, response.getString("message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException in response parsing", e);
                Toast.makeText(this, "Error parsing server response", Toast.LENGTH_LONG).show();
            }
        }, error -> {
            Log.e(TAG, "VolleyError, message=" + error.getMessage(), error);
            Toast.makeText(this, "Network error: " + error.getMessage(), Toast.LENGTH_LONG).show();
        }));
    }
}
