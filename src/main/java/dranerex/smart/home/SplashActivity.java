/*
 * Shows an animated splash, then decides where to go from the login state saved in the "UserPrefs"
 * preferences. If a user is stored, it posts that user's id to a server with Volley and saves the
 * returned admin links and user details. A success status leads to MainActivity and any other
 * outcome to LoginSignup, always after the same fixed delay. The preferences, request queue and
 * main-looper handler are shared by every step, so onCreate sets them up before checkUserStatus
 * runs, and onDestroy cancels whatever is still pending.
 */
package dranerex.smart.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import dranerex.smart.home.api.Const;

public class SplashActivity extends AppCompatActivity {
    /**
     * Delay in milliseconds, counted from when the decision is made rather than from launch. For a
     * logged-in user the splash therefore lasts the request time plus 3.5 s, while a logged-out
     * user sees it for 3.5 s from onCreate. The last animation ends at 2100 ms, so it always
     * finishes before either redirect.
     */
    private static final int SPLASH_DISPLAY_TIME = 3500;
    private static final String TAG = "SplashActivity";
    private SharedPreferences preferences;
    private RequestQueue requestQueue;
    /**
     * Every redirect is posted here, which lets onDestroy drop all of them with one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The same "UserPrefs" file is written below.
        this.preferences = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        // The queue must exist before checkUserStatus, because fetchUserData adds its request to
        // it.
        this.requestQueue = Volley.newRequestQueue(this, new CustomHurlStack());
        // Pads the root by the system bar insets so content is not drawn under the status or
        // navigation bars; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        // The animations run alongside the network request, not before it.
        animateViews();
        checkUserStatus();
    }

    /**
     * Both the flag and a real id are required. -1 is the default for a missing key, so
     * is_logged_in=true with no stored user_id still goes to login.
     */
    private void checkUserStatus() {
        boolean isLoggedIn = this.preferences.getBoolean("is_logged_in", false);
        int userId = this.preferences.getInt("user_id", -1);
        Log.d(TAG, "checkUserStatus: isLoggedIn=" + isLoggedIn + ", userId=" + userId);
        if (isLoggedIn && userId != -1) {
            fetchUserData(userId);
        } else {
            Log.d(TAG, "User not logged in or invalid userId, redirecting to LoginSignup");
            redirectToLoginSignup();
        }
    }

    /**
     * Sends one POST and routes the user from the reply. Each outcome (success, non-success
     * status, malformed reply, request error) ends in exactly one delayed redirect.
     */
    private void fetchUserData(int userId) {
        String url = Const.SPLASH_DATA_URL;
        Log.d(TAG, "fetchUserData: Requesting data for userId=" + userId + ", URL=" + url);
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("user_id", userId);
            Log.d(TAG, "fetchUserData: Request body=" + requestBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "fetchUserData: JSONException in request body", e);
            e.printStackTrace();
        }
        // The user_id goes in a JSON POST body. Volley delivers both callbacks on the main thread,
        // which lets them show Toasts and post to a main-looper Handler.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, requestBody, response -> {
            Log.d(TAG, "fetchUserData: Response received=" + response.toString());
            try {
                String status = response.getString("status");
                Log.d(TAG, "fetchUserData: Status=" + status);
                // Admin links are stored before the status is checked
                JSONObject adminLinks = response.getJSONObject("admin_links");
                // If admin_links or any of its three keys is missing, a JSONException is thrown
                // before apply(). No links are saved, and the catch sends the user to login even
                // when the status is "success".
                SharedPreferences.Editor editor = this.preferences.edit();
                editor.putString("youtube_link", adminLinks.getString("youtube_link"));
                editor.putString("whatsapp_link", adminLinks.getString("whatsapp_link"));
                editor.putString("about_us_link", adminLinks.getString("about_us_link"));
                editor.apply();
                Log.d(TAG, "fetchUserData: Admin links saved to SharedPreferences");
                // Case-sensitive exact match. Any other value, for example "error", falls through
                // to the message path below.
                if (status.equals("success")) {
                    JSONObject userData = response.getJSONObject("user_data");
                    Log.d(TAG, "fetchUserData: userData=" + userData.toString());
                    SharedPreferences.Editor userEditor = this.preferences.edit();
                    // Stores the id the server returns in place of the one that was sent, so the
                    // next launch uses the server's value.
                    userEditor.putInt("user_id", userData.getInt("user_id"));
                    userEditor.putString("user_name", userData.getString("user_name"));
                    userEditor.putString("user_email", userData.getString("user_email"));
                    userEditor.putBoolean("is_logged_in", true);
                    userEditor.apply();
                    Log.d(TAG, "fetchUserData: User data saved to SharedPreferences");
                    Log.d(TAG, "fetchUserData: Account active, redirecting to MainActivity");
                    handler.postDelayed(() -> {
                        Intent mainIntent = new Intent(this, MainActivity.class);
                        startActivity(mainIntent);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        finish();
                    }, SPLASH_DISPLAY_TIME);
                    // Without this return the success path would fall into the error handling
                    // below and also schedule a login redirect.
                    return;
                }
                // A missing "message" field throws and lands in the catch, which shows a generic
                // text instead. This path leaves is_logged_in and user_id as they were, so the
                // next launch tries the same request again.
                String message = response.getString("message");
                Log.d(TAG, "fetchUserData: Error status, message=" + message);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                redirectToLoginSignup();
            } catch (JSONException parseException) {
                Log.e(TAG, "fetchUserData: JSONException in response parsing", parseException);
                parseException.printStackTrace();
                Toast.makeText(this, "Error parsing user data", Toast.LENGTH_LONG).show();
                redirectToLoginSignup();
            }
        }, error -> {
            // Network failures and error HTTP statuses arrive here. getMessage() can be null, and
            // the Toast then reads "Error fetching user data: null".
            Log.e(TAG, "fetchUserData: VolleyError, message=" + error.getMessage(), error);
            Toast.makeText(this, "Error fetching user data: " + error.getMessage(), Toast.LENGTH_LONG).show();
            redirectToLoginSignup();
        });
        this.requestQueue.add(jsonObjectRequest);
    }

    /**
     * Uses the same fixed delay as the success path. finish() removes the splash, so pressing Back
     * on the next screen does not return to it.
     */
    private void redirectToLoginSignup() {
        Log.d(TAG, "redirectToLoginSignup: Redirecting to LoginSignup after delay");
        handler.postDelayed(() -> {
            Intent loginIntent = new Intent(this, LoginSignup.class);
            startActivity(loginIntent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        }, SPLASH_DISPLAY_TIME);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the splash cancels its pending redirect and stops the request queue.
        handler.removeCallbacksAndMessages(null);
        // The always-true filter cancels every queued request, so no response callback runs
        // against the destroyed activity.
        requestQueue.cancelAll(request -> true);
        requestQueue.stop();
    }

    /**
     * Staggered timeline in milliseconds: the logo runs 0–800, the app name 500–1100, the tagline
     * 800–1400, the progress bar 1200–1800 and the version 1500–2100. setFillAfter keeps each view
     * at its final state after its animation ends.
     */
    private void animateViews() {
        ImageView logo = findViewById(R.id.ivLogo);
        TextView appName = findViewById(R.id.tvAppName);
        TextView tagline = findViewById(R.id.tvTagline);
        ProgressBar progressBar = findViewById(R.id.progressBar);
        TextView versionText = findViewById(R.id.tvVersion);
        AnimationSet logoAnimSet = new AnimationSet(true);
        // A pivot at 0.5 of the view's own size means the scale is about its centre. It grows from
        // nothing to full size.
        ScaleAnimation scaleAnim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration(800L);
        scaleAnim.setInterpolator(new DecelerateInterpolator());
        logoAnimSet.addAnimation(scaleAnim);
        // Turns from a 10-degree counter-clockwise tilt back to upright about the centre, in the
        // same 800 ms as the scale, so both end together.
        RotateAnimation rotateAnim = new RotateAnimation(-10.0f, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration(800L);
        rotateAnim.setInterpolator(new DecelerateInterpolator());
        logoAnimSet.addAnimation(rotateAnim);
        logoAnimSet.setFillAfter(true);
        logo.startAnimation(logoAnimSet);
        AnimationSet appNameAnimSet = new AnimationSet(true);
        AlphaAnimation appNameFadeIn = new AlphaAnimation(0.0f, 1.0f);
        appNameFadeIn.setDuration(600L);
        appNameAnimSet.addAnimation(appNameFadeIn);
        // The text starts 20% of its own height lower and slides up into place.
        TranslateAnimation appNameSlideUp = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.2f, Animation.RELATIVE_TO_SELF, 0.0f);
        appNameSlideUp.setDuration(600L);
        appNameSlideUp.setInterpolator(new AccelerateDecelerateInterpolator());
        appNameAnimSet.addAnimation(appNameSlideUp);
        // The offset is set on the whole set, so it delays the fade and the slide together.
        appNameAnimSet.setStartOffset(500L);
        appNameAnimSet.setFillAfter(true);
        appName.startAnimation(appNameAnimSet);
        AnimationSet taglineAnimSet = new AnimationSet(true);
        AlphaAnimation taglineFadeIn = new AlphaAnimation(0.0f, 1.0f);
        taglineFadeIn.setDuration(600L);
        taglineAnimSet.addAnimation(taglineFadeIn);
        TranslateAnimation taglineSlideUp = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.2f, Animation.RELATIVE_TO_SELF, 0.0f);
        taglineSlideUp.setDuration(600L);
        taglineSlideUp.setInterpolator(new AccelerateDecelerateInterpolator());
        taglineAnimSet.addAnimation(taglineSlideUp);
        taglineAnimSet.setStartOffset(800L);
        taglineAnimSet.setFillAfter(true);
        tagline.startAnimation(taglineAnimSet);
        // A single AlphaAnimation needs no set; its offset places it after the tagline has
        // started.
        AlphaAnimation progressFadeIn = new AlphaAnimation(0.0f, 1.0f);
        progressFadeIn.setDuration(600L);
        progressFadeIn.setStartOffset(1200L);
        progressFadeIn.setFillAfter(true);
        progressBar.startAnimation(progressFadeIn);
        AlphaAnimation versionFadeIn = new AlphaAnimation(0.0f, 1.0f);
        versionFadeIn.setDuration(600L);
        versionFadeIn.setStartOffset(1500L);
        versionFadeIn.setFillAfter(true);
        versionText.startAnimation(versionFadeIn);
    }
}
