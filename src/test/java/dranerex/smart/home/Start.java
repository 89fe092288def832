package dranerex.smart.home;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import standin.StandIns;

/**
 * The start, not a test (the test run leaves it out): brings up the stand-ins on localhost,
 * launches the manifest's launcher activity under Robolectric as the system would, follows each
 * activity that a screen starts, and prints each screen reached with its visible texts.
 * The system property "steps" acts as the user, steps separated by ";": "type VIEW_ID TEXT",
 * "tap VIEW_ID", "scan TEXT", which answers the QR scanner as the camera would, and "restart",
 * which opens the app again from its launcher activity with the stored preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        StandIns.start();
        Context context = RuntimeEnvironment.getApplication();
        // The user has allowed the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Deque<String> steps = new ArrayDeque<>();
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.isBlank()) {
                steps.add(step.trim());
            }
        }
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent intent = launcher;
        Activity activity = null;
        int toasts = 0;
        while (intent != null || !steps.isEmpty()) {
            if (intent != null) {
                activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            } else {
                String[] step = steps.poll().split(" ", 3);
                System.out.println("> " + String.join(" ", step));
                if (step[0].equals("restart")) {
                    intent = launcher;
                    continue;
                } else if (step[0].equals("scan")) {
                    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                            Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, step[1]));
                } else {
                    View view = activity.findViewById(context.getResources().getIdentifier(step[1], "id", context.getPackageName()));
                    if (step[0].equals("type")) {
                        ((TextView) view).setText(step[2]);
                        continue;
                    }
                    view.performClick();
                }
            }
            // Waits up to 5 s of the app's time, and the network's answers, for the next screen.
            intent = null;
            for (int wait = 0; intent == null && wait < 50; wait++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                intent = shadowOf(activity).getNextStartedActivity();
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            System.out.println("== " + activity.getClass().getSimpleName() + " ==");
            printTexts(activity.getWindow().getDecorView());
            if (intent != null && intent.getComponent().getClassName().equals(CaptureActivity.class.getName())) {
                System.out.println("== QR scanner (the camera): a scan step answers it ==");
                intent = null;
            }
        }
    }

    private static void printTexts(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            boolean hint = text.length() == 0 && view instanceof EditText;
            boolean hidden = text.getTransformationMethod() instanceof PasswordTransformationMethod;
            System.out.println("  " + (hint ? "[" + text.getHint() + "]" : hidden ? "******" : text.getText()));
        }
    }
}
