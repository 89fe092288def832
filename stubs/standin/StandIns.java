/*
 * Starts the stand-ins (Backend and Relay) once on localhost and points the app at them through
 * the settings it reads: the system properties dranerex.base_url and dranerex.relay_url. Call it
 * before the app's classes are first used.
 */
package standin;

public final class StandIns {
    private static Backend backend;
    private static Relay relay;

    private StandIns() {
    }

    public static synchronized void start() throws Exception {
        if (backend == null) {
            backend = new Backend("stubs/standin/devices.json");
            relay = new Relay();
            System.setProperty("dranerex.base_url", backend.baseUrl());
            System.setProperty("dranerex.relay_url", relay.url());
        }
    }
}
