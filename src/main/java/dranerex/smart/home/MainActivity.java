/*
 * Hosts the home screen: puts a HomeFragment into content_frame on first creation only, so a
 * restored activity never holds two copies.
 */
package dranerex.smart.home;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import dranerex.smart.home.fragment.HomeFragment;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On a re-creation the fragment manager restores the HomeFragment it already holds.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new HomeFragment())
                    .commit();
        }
    }
}
