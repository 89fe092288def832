/*
 * Shows a list of Device objects in a RecyclerView, one row per device with its name and ID.
 * RecyclerView calls getItemCount for the row count, onCreateViewHolder to inflate an item_device
 * row, and onBindViewHolder to fill that row's two TextViews for a position. Each holder finds its
 * TextViews once when it is created, so binding only sets text.
 */
package dranerex.smart.home.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import dranerex.smart.home.R;
import dranerex.smart.home.model.Device;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

    private static final String TAG = "DeviceAdapter";
    private List<Device> deviceList;

    public DeviceAdapter(List<Device> deviceList) {
        // The list is kept as given, so the adapter reads its current contents on each call.
        this.deviceList = deviceList;
        // deviceList must not be null, since size() is called on it here.
        Log.d(TAG, "Adapter initialized with " + deviceList.size() + " devices");
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d(TAG, "Creating view holder");
        // Passing parent with attachToRoot false gives the row the parent's layout params while
        // letting RecyclerView attach the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_device, parent, false);
        Log.d(TAG, "View inflated: " + (view != null));
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        // position runs from 0 to getItemCount() minus one.
        Device device = deviceList.get(position);
        Log.d(TAG, "Binding device at position " + position + ": " + device.getDeviceName() + ", " + device.getDeviceId());
        holder.textDeviceName.setText(device.getDeviceName());
        holder.textDeviceId.setText(device.getDeviceId());
    }

    @Override
    public int getItemCount() {
        Log.d(TAG, "Item count: " + deviceList.size());
        return deviceList.size();
    }

    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        TextView textDeviceName;
        TextView textDeviceId;

        DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            Log.d(TAG, "Initializing view holder");
            textDeviceName = itemView.findViewById(R.id.text_device_name);
            textDeviceId = itemView.findViewById(R.id.text_device_id);
            // A missing view is only logged, and construction still finishes.
            if (textDeviceName == null || textDeviceId == null) {
                Log.e(TAG, "TextView not found: textDeviceName=" + textDeviceName + ", textDeviceId=" + textDeviceId);
            } else {
                Log.d(TAG, "TextViews found: " + textDeviceName + ", " + textDeviceId);
            }
        }
    }
}
