/*
 * Stand-in for the WebSocket server that commands the relay boards, which can't be had here. It
 * keeps each device's four relay states ("OFF" at first), answers a controller with "fullState",
 * stores each "set" and sends it as "state" to every controller of that device, and answers any
 * other message with "error".
 */
package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class Relay extends WebSocketServer {
    private final Map<String, JSONObject> states = new HashMap<>();
    private final Map<WebSocket, String> controllers = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    public Relay() throws InterruptedException {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        start();
        started.await();
    }

    public String url() {
        return "ws://localhost:" + getPort();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        controllers.remove(conn);
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        try {
            JSONObject in = new JSONObject(message);
            String type = in.optString("type");
            String deviceId = in.optString("deviceId");
            if (deviceId.isEmpty()) {
                conn.send(error("deviceId is required"));
                return;
            }
            JSONObject relays = states.get(deviceId);
            if (relays == null) {
                relays = new JSONObject().put("1", "OFF").put("2", "OFF").put("3", "OFF").put("4", "OFF");
                states.put(deviceId, relays);
            }
            String relayNum = in.optString("relayNum");
            String state = in.optString("state");
            if (type.equals("controller")) {
                controllers.put(conn, deviceId);
                conn.send(new JSONObject().put("type", "fullState")
                        .put("states", new JSONObject().put(deviceId, relays)).toString());
            } else if (type.equals("set") && relays.has(relayNum) && (state.equals("ON") || state.equals("OFF"))) {
                relays.put(relayNum, state);
                String update = new JSONObject().put("type", "state").put("deviceId", deviceId)
                        .put("relayNum", relayNum).put("state", state).toString();
                for (Map.Entry<WebSocket, String> controller : controllers.entrySet()) {
                    if (controller.getValue().equals(deviceId)) {
                        controller.getKey().send(update);
                    }
                }
            } else {
                conn.send(error("Unsupported message: " + message));
            }
        } catch (JSONException e) {
            conn.send(error("Bad message: " + e.getMessage()));
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("Relay stand-in: " + ex);
        started.countDown();
    }

    private static String error(String message) {
        try {
            return new JSONObject().put("type", "error").put("message", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
