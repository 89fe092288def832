/*
 * Lists the user's assigned devices from a backend, lets the user pick one, and drives that
 * device's four relays through a WebSocket relay server. A Volley POST fills deviceList and the
 * spinner adapter in matching order. Choosing a device shows its info and blinking LED, and opens
 * a socket that registers as controller for that device id. Switch toggles send "set" messages.
 * Incoming "fullState" and "state" messages move the switches on the UI thread. Closed or failed
 * sockets are retried after a delay while a device is still selected, and the lifecycle callbacks
 * open, close and cancel the socket and the timers.
 */
package dranerex.smart.home.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.github.angads25.toggle.widget.LabeledSwitch;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

import dranerex.smart.home.CustomHurlStack;
import dranerex.smart.home.R;
import dranerex.smart.home.api.Const;
import dranerex.smart.home.model.Device;

public class HomeFragment extends Fragment {

    private static final String TAG = "HomeFragment";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only when the
     * same code comes back.
     */
    private static final int CAMERA_PERMISSION_CODE = 100;
    /**
     * Used as the postDelayed delay in milliseconds, so one reconnect attempt waits 5000 ms after
     * it is scheduled.
     */
    private static final int RECONNECT_INTERVAL = 5000; // 5 seconds

    private SharedPreferences preferences;
    private Spinner spinnerDevices;
    private TextView textNoDevices, selectedDeviceName, selectedDeviceId;
    private Button btnScanQr;
    private LinearLayout selectedDeviceInfo;
    private ImageView ledIndicator;
    private View toggleSwitchesContainer;
    private LabeledSwitch switchToggle1, switchToggle2, switchToggle3, switchToggle4;
    private RequestQueue requestQueue;
    /**
     * Kept in the same order as the spinner adapter's names, so spinner position i always refers
     * to deviceList.get(i).
     */
    private List<Device> deviceList;
    /**
     * Null means no device is chosen: the device info and switches are hidden, relay commands are
     * refused and no reconnect is scheduled.
     */
    private Device selectedDevice;
    /**
     * Read from a JVM system property when set, otherwise the fixed fallback; public, so other
     * code can point the fragment at another relay before it connects.
     */
    public String webSocketUrl = System.getProperty("dranerex.relay_url", "wss://relay.example");
    /**
     * At most one live client; socket callbacks compare themselves with this field to tell whether
     * they are still the current connection.
     */
    private WebSocketClient webSocketClient;
    private Handler blinkHandler;
    private Handler reconnectHandler;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Held as a single object because removeCallbacks matches by reference; a fresh method
     * reference at each call would never cancel the pending attempt.
     */
    private Runnable reconnectRunnable;

    /**
     * Stops a recreated view from fetching again while the fragment instance survives;
     * onDestroyView resets it.
     */
    private boolean isDataFetched = false;
    /**
     * Set while a reconnect is posted and not yet run, so scheduleReconnect does not post a second
     * attempt.
     */
    private boolean isReconnecting = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate called, instance: " + this.hashCode());
        // Both handlers run on the main looper, so the blink toggles and the reconnect attempts
        // touch views on the UI thread even when the socket thread schedules them.
        reconnectHandler = new Handler(Looper.getMainLooper());
        blinkHandler = new Handler(Looper.getMainLooper());
        reconnectRunnable = this::reconnectWebSocket;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView called, instance: " + this.hashCode());
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // The login flow is expected to store "user_id" here as an int; both network calls read it
        // from this store.
        preferences = requireActivity().getSharedPreferences("UserPrefs", requireActivity().MODE_PRIVATE);

        // Initialize views
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        spinnerDevices = view.findViewById(R.id.spinner_devices);
        textNoDevices = view.findViewById(R.id.text_no_devices);
        btnScanQr = view.findViewById(R.id.btn_scan_qr);
        selectedDeviceInfo = view.findViewById(R.id.selected_device_info);
        selectedDeviceName = view.findViewById(R.id.selected_device_name);
        selectedDeviceId = view.findViewById(R.id.selected_device_id);
        ledIndicator = view.findViewById(R.id.led_indicator);
        toggleSwitchesContainer = view.findViewById(R.id.toggle_switches_container);
        switchToggle1 = view.findViewById(R.id.switch_toggle_1);
        switchToggle2 = view.findViewById(R.id.switch_toggle_2);
        switchToggle3 = view.findViewById(R.id.switch_toggle_3);
        switchToggle4 = view.findViewById(R.id.switch_toggle_4);

        // Check if all views are found
        if (swipeRefreshLayout == null || spinnerDevices == null || toggleSwitchesContainer == null ||
                switchToggle1 == null || switchToggle2 == null || switchToggle3 == null || switchToggle4 == null) {
            Log.e(TAG, "SwipeRefreshLayout, Spinner, or toggle switches container not found!");
            Toast.makeText(requireContext(), "UI elements not found", Toast.LENGTH_SHORT).show();
            return view;
        }

        // Initialize device list and Volley
        deviceList = new ArrayList<>();
        // One queue per view, with a custom HTTP stack; onDestroyView stops it.
        requestQueue = Volley.newRequestQueue(requireContext(), new CustomHurlStack());

        // The spinner adapter must exist before the fetch, because the fetch response casts and
        // fills spinnerDevices.getAdapter().
        setupSwitchListeners();
        setupSpinner();
        setupSwipeRefresh();

        // Fetch assigned devices
        if (!isDataFetched) {
            fetchAssignedDevices();
            isDataFetched = true;
        }

        // Handle QR scan button click
        btnScanQr.setOnClickListener(v -> {
            Log.d(TAG, "Scan QR button clicked");
            checkCameraPermission();
        });

        return view;
    }

    private void setupSwipeRefresh() {
        // A refresh drops the current connection and selection first, so the fetch response starts
        // from a clean state and selects the first device again.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            Log.d(TAG, "Swipe to refresh triggered");
            if (webSocketClient != null) {
                webSocketClient.close();
                webSocketClient = null;
            }
            selectedDevice = null;
            updateSelectedDeviceUI();
            fetchAssignedDevices();
        });

        swipeRefreshLayout.setColorSchemeResources(
                R.color.colorPrimary,
                R.color.colorAccent
        );
    }

    private void setupSpinner() {
        // Starts empty; fetchAssignedDevices clears it and adds the device names, in the same
        // order it fills deviceList.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                requireContext(),
                android.R.layout.simple_spinner_item,
                new ArrayList<>()
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDevices.setAdapter(adapter);

        spinnerDevices.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Position indexes deviceList directly, relying on the shared order;
                // connectWebSocket closes any previous client, so changing device swaps the socket
                // rather than adding one.
                if (position >= 0 && !deviceList.isEmpty()) {
                    selectedDevice = deviceList.get(position);
                    Log.d(TAG, "Spinner selected device: " + selectedDevice.getDeviceName());
                    updateSelectedDeviceUI();
                    connectWebSocket(selectedDevice.getDeviceId());
                } else {
                    // An empty list or a negative position clears the selection and closes the
                    // socket; nulling the field makes the closing client's onClose skip
                    // reconnection.
                    selectedDevice = null;
                    updateSelectedDeviceUI();
                    if (webSocketClient != null) {
                        webSocketClient.close();
                        webSocketClient = null;
                    }
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
                selectedDevice = null;
                updateSelectedDeviceUI();
                if (webSocketClient != null) {
                    webSocketClient.close();
                    webSocketClient = null;
                }
            }
        });
    }

    /**
     * Each switch maps to relay "1" to "4" and sends "ON" or "OFF" for its new position. The toast
     * for the toggle always shows, even when sendWebSocketMessage then refuses because nothing is
     * connected.
     */
    private void setupSwitchListeners() {
        switchToggle1.setOnToggledListener((toggleableView, isOn) -> {
            String message = isOn ? "Relay 1 turned ON" : "Relay 1 turned OFF";
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
            Log.d(TAG, message);
            sendWebSocketMessage("1", isOn ? "ON" : "OFF");
        });

        switchToggle2.setOnToggledListener((toggleableView, isOn) -> {
            String message = isOn ? "Relay 2 turned ON" : "Relay 2 turned OFF";
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
            Log.d(TAG, message);
            sendWebSocketMessage("2", isOn ? "ON" : "OFF");
        });

        switchToggle3.setOnToggledListener((toggleableView, isOn) -> {
            String message = isOn ? "Relay 3 turned ON" : "Relay 3 turned OFF";
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
            Log.d(TAG, message);
            sendWebSocketMessage("3", isOn ? "ON" : "OFF");
        });

        switchToggle4.setOnToggledListener((toggleableView, isOn) -> {
            String message = isOn ? "Relay 4 turned ON" : "Relay 4 turned OFF";
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
            Log.d(TAG, message);
            sendWebSocketMessage("4", isOn ? "ON" : "OFF");
        });
    }

    /**
     * Shows or hides both the device info and the switches as one unit. A selected device also
     * restarts the LED blink, so calling this again never stacks blink loops.
     */
    private void updateSelectedDeviceUI() {
        if (selectedDevice != null) {
            selectedDeviceName.setText(selectedDevice.getDeviceName());
            selectedDeviceId.setText(selectedDevice.getDeviceId());
            selectedDeviceInfo.setVisibility(View.VISIBLE);
            toggleSwitchesContainer.setVisibility(View.VISIBLE);
            startBlinkingAnimation();
        } else {
            selectedDeviceInfo.setVisibility(View.GONE);
            toggleSwitchesContainer.setVisibility(View.GONE);
            stopBlinkingAnimation();
        }
    }

    private void startBlinkingAnimation() {
        // Clears any running blink loop first; without it, each call would add another loop and
        // the LED would flicker faster.
        blinkHandler.removeCallbacksAndMessages(null);
        Runnable blinkRunnable = new Runnable() {
            @Override
            public void run() {
                if (ledIndicator.getVisibility() == View.VISIBLE) {
                    ledIndicator.setVisibility(View.INVISIBLE);
                } else {
                    ledIndicator.setVisibility(View.VISIBLE);
                }
                // Re-posts itself, so the LED changes state every 2000 ms: visible 2 s, hidden 2
                // s, a 4 s cycle until the handler is cleared.
                blinkHandler.postDelayed(this, 2000); // Blink every 2 seconds
            }
        };
        blinkHandler.post(blinkRunnable);
    }

    private void stopBlinkingAnimation() {
        // Clears every message on blinkHandler, which only carries blink runnables, then forces
        // the LED visible, so it never stays hidden after a stop that lands mid-cycle.
        blinkHandler.removeCallbacksAndMessages(null);
        ledIndicator.setVisibility(View.VISIBLE); // Ensure LED is visible
    }

    /**
     * Replaces any existing client, cancels a pending reconnect and builds a new client whose
     * callbacks capture deviceId. Socket callbacks run off the main thread, so UI work inside them
     * goes through runOnUiThread after an isAdded check.
     */
    private void connectWebSocket(String deviceId) {
        // The old client is closed and the field nulled before the new one is created, so its
        // later onClose sees it is no longer current and does not schedule a reconnect.
        if (webSocketClient != null) {
            webSocketClient.close();
            webSocketClient = null;
        }

        // A direct connect overrides any posted retry; the flag is cleared so a later failure can
        // schedule a fresh one.
        reconnectHandler.removeCallbacks(reconnectRunnable);
        isReconnecting = false;

        try {
            URI uri = new URI(webSocketUrl);
            webSocketClient = new WebSocketClient(uri) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    Log.d(TAG, "WebSocket: Connected to server");
                    isReconnecting = false;
                    reconnectHandler.removeCallbacks(reconnectRunnable);
                    try {
                        JSONObject message = new JSONObject();
                        message.put("type", "controller");
                        message.put("deviceId", deviceId);
                        send(message.toString());
                    } catch (Exception e) {
                        Log.e(TAG, "Error sending WebSocket init message: " + e.getMessage());
                    }
                }

                @Override
                public void onMessage(String message) {
                    Log.d(TAG, "WebSocket: Message received - " + message);
                    try {
                        JSONObject data = new JSONObject(message);
                        String type = data.getString("type");
                        if (type.equals("fullState")) {
                            JSONObject states = data.getJSONObject("states");
                            // optJSONObject returns null when the snapshot has no entry for this
                            // device, which leaves the switches unchanged.
                            JSONObject deviceState = states.optJSONObject(deviceId);
                            if (deviceState != null && isAdded()) {
                                updateSwitchStates(deviceState);
                            }
                        } else if (type.equals("state") && data.getString("deviceId").equals(deviceId)) {
                            String relayNum = data.getString("relayNum");
                            String state = data.getString("state");
                            if (isAdded()) {
                                updateSingleSwitchState(relayNum, state);
                            }
                        } else if (type.equals("error") && isAdded()) {
                            requireActivity().runOnUiThread(() -> {
                                try {
                                    Toast.makeText(requireContext(), data.getString("message"), Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Log.e(TAG, "Error showing error message: " + e.getMessage());
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing WebSocket message: " + e.getMessage());
                        if (isAdded()) {
                            requireActivity().runOnUiThread(() ->
                                    Toast.makeText(requireContext(), "Error processing message", Toast.LENGTH_SHORT).show());
                        }
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.d(TAG, "WebSocket: Connection closed - Code: " + code + ", Reason: " + reason);
                    if (isAdded()) {
                        requireActivity().runOnUiThread(() ->
                                Toast.makeText(requireContext(), "WebSocket connection closed", Toast.LENGTH_SHORT).show());
                    }
                    // A client that was replaced or closed on stop does not reconnect.
                    if (webSocketClient == this) {
                        scheduleReconnect();
                    }
                }

                @Override
                public void onError(Exception ex) {
                    Log.e(TAG, "WebSocket error: " + ex.getMessage());
                    if (isAdded()) {
                        requireActivity().runOnUiThread(() ->
                                Toast.makeText(requireContext(), "WebSocket connection error", Toast.LENGTH_SHORT).show());
                    }
                    if (webSocketClient == this) {
                        scheduleReconnect();
                    }
                }
            };
            // connect returns at once and the handshake runs on the client's own thread; the
            // outcome arrives through onOpen, onError or onClose.
            webSocketClient.connect();
        } catch (Exception e) {
            Log.e(TAG, "Error creating WebSocket client: " + e.getMessage());
            if (isAdded()) {
                Toast.makeText(requireContext(), "Failed to connect to WebSocket server", Toast.LENGTH_SHORT).show();
            }
            // Reached when the URI cannot be parsed or the client cannot be created; the retry
            // still waits RECONNECT_INTERVAL and needs a selected device.
            scheduleReconnect();
        }
    }

    /**
     * Posts one attempt 5000 ms ahead when no attempt is pending, the fragment is attached and a
     * device is selected. Otherwise nothing is posted and the flag is cleared.
     */
    private void scheduleReconnect() {
        if (!isReconnecting && isAdded() && selectedDevice != null) {
            isReconnecting = true;
            reconnectHandler.postDelayed(reconnectRunnable, RECONNECT_INTERVAL);
        } else {
            isReconnecting = false;
        }
    }

    /**
     * Reconnects only if a device is still selected and there is no open client; otherwise the
     * pending state is just cleared. connectWebSocket resets the flag itself.
     */
    private void reconnectWebSocket() {
        if (selectedDevice != null && (webSocketClient == null || !webSocketClient.isOpen())) {
            Log.d(TAG, "Attempting to reconnect WebSocket for device: " + selectedDevice.getDeviceId());
            connectWebSocket(selectedDevice.getDeviceId());
        } else {
            isReconnecting = false;
        }
    }

    /**
     * Sends {"type":"set","deviceId":…,"relayNum":…,"state":…} only over an open socket with a
     * selected device; otherwise the command is dropped with a toast and not queued.
     */
    private void sendWebSocketMessage(String relayNum, String state) {
        if (webSocketClient != null && webSocketClient.isOpen() && selectedDevice != null) {
            JSONObject message = new JSONObject();
            try {
                message.put("type", "set");
                message.put("deviceId", selectedDevice.getDeviceId());
                message.put("relayNum", relayNum);
                message.put("state", state);
                webSocketClient.send(message.toString());
                Log.d(TAG, "WebSocket: Sent message - " + message.toString());
            } catch (Exception e) {
                Log.e(TAG, "Error sending WebSocket message: " + e.getMessage());
                if (isAdded()) {
                    Toast.makeText(requireContext(), "Error sending command", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Log.e(TAG, "WebSocket not connected or no device selected");
            if (isAdded()) {
                Toast.makeText(requireContext(), "No device connected", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called from the socket thread. Each relay key "1" to "4" is read as a string and only "ON"
     * turns the switch on; a missing key defaults to "OFF". Example: {"1":"ON","3":"OFF"} turns
     * switch 1 on and 2, 3 and 4 off.
     */
    private void updateSwitchStates(JSONObject deviceState) {
        requireActivity().runOnUiThread(() -> {
            try {
                switchToggle1.setOn(deviceState.optString("1", "OFF").equals("ON"));
                switchToggle2.setOn(deviceState.optString("2", "OFF").equals("ON"));
                switchToggle3.setOn(deviceState.optString("3", "OFF").equals("ON"));
                switchToggle4.setOn(deviceState.optString("4", "OFF").equals("ON"));
            } catch (Exception e) {
                Log.e(TAG, "Error updating switch states: " + e.getMessage());
            }
        });
    }

    /**
     * Any relayNum outside "1" to "4" is logged and ignored, and any state other than exactly "ON"
     * sets the switch off.
     */
    private void updateSingleSwitchState(String relayNum, String state) {
        requireActivity().runOnUiThread(() -> {
            LabeledSwitch targetSwitch;
            switch (relayNum) {
                case "1":
                    targetSwitch = switchToggle1;
                    break;
                case "2":
                    targetSwitch = switchToggle2;
                    break;
                case "3":
                    targetSwitch = switchToggle3;
                    break;
                case "4":
                    targetSwitch = switchToggle4;
                    break;
                default:
                    Log.e(TAG, "Unknown relay number: " + relayNum);
                    return;
            }
            targetSwitch.setOn(state.equals("ON"));
        });
    }

    /**
     * POSTs {"user_id": "<id as string>"} and expects status, message and a devices array of
     * {device_name, device_id}. On success it rebuilds the list and adapter, selects the first
     * device and connects to it. Every path ends with swipeRefreshLayout.setRefreshing(false) so
     * the spinner stops.
     */
    private void fetchAssignedDevices() {
        // -1 is the sentinel for no stored user; the id is sent as a string, so an id of 42
        // becomes "42".
        int userIdInt = preferences.getInt("user_id", -1);
        String userId = String.valueOf(userIdInt);
        Log.d(TAG, "Fetching devices for user_id: " + userId + ", URL: " + Const.GET_USER_DEVICES);

        // Without a user no request is made; updateUI still runs so an empty list shows the
        // no-devices text.
        if (userIdInt == -1) {
            Log.e(TAG, "User ID not found in SharedPreferences");
            Toast.makeText(requireContext(), "User not logged in", Toast.LENGTH_SHORT).show();
            swipeRefreshLayout.setRefreshing(false);
            updateUI();
            return;
        }

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("user_id", userId);
        } catch (Exception e) {
            Log.e(TAG, "Error creating request body: " + e.getMessage());
            swipeRefreshLayout.setRefreshing(false);
            updateUI();
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                Const.GET_USER_DEVICES,
                requestBody,
                response -> {
                    // The response can arrive after the fragment is detached; requireContext would
                    // then throw, so the callback returns early, leaving the refresh indicator
                    // untouched.
                    if (!isAdded()) {
                        return;
                    }
                    Log.d(TAG, "Raw response: " + response.toString());
                    try {
                        String status = response.getString("status");
                        String message = response.getString("message");
                        Log.d(TAG, "Status: " + status + ", Message: " + message);
                        if (status.equals("success")) {
                            JSONArray devices = response.getJSONArray("devices");
                            Log.d(TAG, "Devices array length: " + devices.length());
                            // Cleared and refilled in array order, together with deviceNames, to
                            // keep deviceList and the adapter in step.
                            deviceList.clear();
                            List<String> deviceNames = new ArrayList<>();
                            for (int i = 0; i < devices.length(); i++) {
                                JSONObject device = devices.getJSONObject(i);
                                String deviceName = device.getString("device_name");
                                String deviceId = device.getString("device_id");
                                Log.d(TAG, "Device: " + deviceName + ", ID: " + deviceId);
                                deviceList.add(new Device(deviceName, deviceId));
                                deviceNames.add(deviceName);
                            }

                            // The unchecked cast holds because setupSpinner installed an
                            // ArrayAdapter<String>.
                            ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinnerDevices.getAdapter();
                            adapter.clear();
                            adapter.addAll(deviceNames);
                            adapter.notifyDataSetChanged();

                            // The first device is chosen automatically and connected directly, so
                            // a device is active without waiting for a spinner callback.
                            // Connecting again for the same device only replaces the socket.
                            if (!deviceList.isEmpty()) {
                                selectedDevice = deviceList.get(0);
                                spinnerDevices.setSelection(0);
                                updateSelectedDeviceUI();
                                connectWebSocket(selectedDevice.getDeviceId());
                            } else {
                                selectedDevice = null;
                                updateSelectedDeviceUI();
                            }

                            updateUI();
                        } else {
                            Log.e(TAG, "Error response: " + message);
                            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                            selectedDevice = null;
                            updateUI();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing response: " + e.getMessage(), e);
                        Toast.makeText(requireContext(), "Error fetching devices", Toast.LENGTH_SHORT).show();
                        selectedDevice = null;
                        updateUI();
                    }
                    // Runs after both the success and the parse-error paths.
                    swipeRefreshLayout.setRefreshing(false);
                },
                error -> {
                    if (!isAdded()) {
                        return;
                    }
                    Log.e(TAG, "Volley error: " + error.getMessage(), error);
                    // The raw error body is logged with the platform default charset when the
                    // server returned one.
                    if (error.networkResponse != null && error.networkResponse.data != null) {
                        String rawResponse = new String(error.networkResponse.data);
                        Log.e(TAG, "Raw server response: " + rawResponse);
                    }
                    Toast.makeText(requireContext(), "Network error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    // On a network failure the previous deviceList stays; updateUI shows or hides
                    // the spinner according to whether it is empty.
                    selectedDevice = null;
                    updateUI();
                    swipeRefreshLayout.setRefreshing(false);
                }
        );
        requestQueue.add(request);
    }

    /**
     * An empty deviceList hides the spinner and device controls, shows the no-devices text and
     * closes the socket. Otherwise the spinner is shown and the device panel follows
     * selectedDevice.
     */
    private void updateUI() {
        Log.d(TAG, "Updating UI, deviceList size: " + deviceList.size());
        if (deviceList.isEmpty()) {
            spinnerDevices.setVisibility(View.GONE);
            textNoDevices.setVisibility(View.VISIBLE);
            selectedDeviceInfo.setVisibility(View.GONE);
            toggleSwitchesContainer.setVisibility(View.GONE);
            if (webSocketClient != null) {
                webSocketClient.close();
                webSocketClient = null;
            }
        } else {
            spinnerDevices.setVisibility(View.VISIBLE);
            textNoDevices.setVisibility(View.GONE);
            updateSelectedDeviceUI();
        }
    }

    /**
     * Scans at once when the camera permission is already granted; otherwise the request is made
     * and scanning continues in onRequestPermissionsResult.
     */
    private void checkCameraPermission() {
        if (ActivityCompat.checkSelfPermission(requireContext(), android.Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Requesting camera permission");
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, CAMERA_PERMISSION_CODE);
        } else {
            Log.d(TAG, "Camera permission granted, starting QR scan");
            startQrScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is interrupted, counts as denied.
        if (requestCode == CAMERA_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Camera permission granted via request");
                startQrScan();
            } else {
                Log.e(TAG, "Camera permission denied");
                Toast.makeText(requireContext(), "Camera permission required to scan QR code", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts the scanner through the support-fragment integrator, so the result is delivered to
     * this fragment's onActivityResult.
     */
    private void startQrScan() {
        IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
        integrator.setPrompt("Scan a QR code to add a device");
        integrator.setBeepEnabled(true);
        integrator.setOrientationLocked(true);
        integrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The scanned text is used as the device id without parsing. A null result or null
        // contents, such as a backed-out scan, shows the cancelled toast.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            String scannedDeviceId = result.getContents();
            Log.d(TAG, "QR code scanned, device_id: " + scannedDeviceId);
            addDevice(scannedDeviceId);
        } else {
            Log.d(TAG, "QR scan cancelled or failed");
            Toast.makeText(requireContext(), "Scan cancelled", Toast.LENGTH_SHORT).show();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * POSTs user_id and the scanned device_id to the add endpoint; success refetches the whole
     * list, which reselects the first device and reconnects.
     */
    private void addDevice(String deviceId) {
        int userIdInt = preferences.getInt("user_id", -1);
        String userId = String.valueOf(userIdInt);
        Log.d(TAG, "Adding device, user_id: " + userId + ", device_id: " + deviceId);

        // Same -1 sentinel as fetchAssignedDevices; no request is sent without a stored user.
        if (userIdInt == -1) {
            Log.e(TAG, "User ID not found in SharedPreferences");
            Toast.makeText(requireContext(), "User not logged in", Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("user_id", userId);
            requestBody.put("device_id", deviceId);
        } catch (Exception e) {
            Log.e(TAG, "Error creating request body: " + e.getMessage());
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                Const.ADD_DEVICE_URL,
                requestBody,
                response -> {
                    if (!isAdded()) {
                        return;
                    }
                    Log.d(TAG, "Add device response: " + response.toString());
                    try {
                        String status = response.getString("status");
                        String message = response.getString("message");
                        // A non-success status or a response missing status or message leaves the
                        // list as it is and only shows a toast.
                        if (status.equals("success")) {
                            Toast.makeText(requireContext(), "Device added successfully", Toast.LENGTH_SHORT).show();
                            fetchAssignedDevices();
                        } else {
                            Log.e(TAG, "Error response: " + message);
                            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing response: " + e.getMessage());
                        Toast.makeText(requireContext(), "Error adding device", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    if (!isAdded()) {
                        return;
                    }
                    Log.e(TAG, "Volley error: " + error.getMessage(), error);
                    if (error.networkResponse != null && error.networkResponse.data != null) {
                        String rawResponse = new String(error.networkResponse.data);
                        Log.e(TAG, "Raw server response: " + rawResponse);
                    }
                    Toast.makeText(requireContext(), "Network error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }
        );
        requestQueue.add(request);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (selectedDevice != null && isAdded()) {
            connectWebSocket(selectedDevice.getDeviceId());
            startBlinkingAnimation();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (webSocketClient != null) {
            webSocketClient.close();
            webSocketClient = null;
        }
        reconnectHandler.removeCallbacks(reconnectRunnable);
        stopBlinkingAnimation();
        isReconnecting = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webSocketClient != null) {
            webSocketClient.close();
            webSocketClient = null;
        }
        reconnectHandler.removeCallbacks(reconnectRunnable);
        blinkHandler.removeCallbacksAndMessages(null);
        // Null when onCreateView returned early before creating the queue.
        if (requestQueue != null) {
            requestQueue.stop();
        }
        // The next view starts with an empty list, so it fetches the devices again.
        isDataFetched = false;
    }
}
