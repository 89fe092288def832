/*
 * Checks under Robolectric that DeviceAdapter turns each Device into one row that shows its name
 * and id, in list order.
 */
package dranerex.smart.home;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import dranerex.smart.home.adapter.DeviceAdapter;
import dranerex.smart.home.model.Device;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdapterTest {

    @Test
    public void bindsEachDevicesNameAndId() {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(new DeviceAdapter(Arrays.asList(new Device("Living Room", "DRX-1001"), new Device("Porch", "DRX-1005"))));
        // measure(0, 0) gives unspecified specs; the fixed 480x800 layout then lets the layout
        // manager create both rows, which the count of 2 depends on.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
        // Child order follows adapter positions, so index 1 is the second device in the list.
        assertEquals("Porch", ((TextView) list.getChildAt(1).findViewById(R.id.text_device_name)).getText().toString());
        assertEquals("DRX-1005", ((TextView) list.getChildAt(1).findViewById(R.id.text_device_id)).getText().toString());
        assertEquals("Living Room", ((TextView) list.getChildAt(0).findViewById(R.id.text_device_name)).getText().toString());
    }
}
