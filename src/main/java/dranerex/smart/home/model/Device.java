/*
 * Immutable pair of a device's display name and its id, shown together in each row of
 * DeviceAdapter.
 */
package dranerex.smart.home.model;

public class Device {

    private final String deviceName;
    private final String deviceId;

    public Device(String deviceName, String deviceId) {
        this.deviceName = deviceName;
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
