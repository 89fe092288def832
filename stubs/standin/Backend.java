/*
 * Stand-in for the app's PHP API (login.php, signup.php, splashdata.php, get_user_devices.php,
 * add_device.php), which can't be had here: JSON in and out on a free localhost port. Accounts made
 * by signup live in memory; the known devices and the admin links come from devices.json.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Backend {
    private final HttpServer server;
    private final JSONObject adminLinks;
    private final Map<String, String> deviceNames = new LinkedHashMap<>();
    /** device_id to the user_id it is assigned to, in the order of assignment. */
    private final Map<String, Integer> owners = new LinkedHashMap<>();
    /** Accounts; user_id is the index plus one. */
    private final List<JSONObject> users = new ArrayList<>();

    public Backend(String dataFile) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        adminLinks = data.getJSONObject("admin_links");
        JSONArray devices = data.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            deviceNames.put(device.getString("device_id"), device.getString("device_name"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/api/";
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            String path = exchange.getRequestURI().getPath();
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply = answer(path.substring(path.lastIndexOf('/') + 1), body).toString();
        } catch (JSONException e) {
            reply = "{\"status\":\"error\",\"message\":\"Bad request\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JSONObject answer(String endpoint, JSONObject in) throws JSONException {
        // The app sends user_id as a number from the splash and as a string from the home screen.
        int userId = in.optInt("user_id", 0);
        JSONObject user = userId >= 1 && userId <= users.size() ? users.get(userId - 1) : null;
        switch (endpoint) {
            case "signup.php":
                for (String key : new String[] {"name", "email", "mobile", "password"}) {
                    if (in.optString(key).trim().isEmpty()) {
                        return reply("error", "All fields are required");
                    }
                }
                if (userWithMobile(in.getString("mobile")) != null) {
                    return reply("error", "Mobile number already registered");
                }
                users.add(new JSONObject().put("user_id", users.size() + 1).put("user_name", in.getString("name"))
                        .put("user_email", in.getString("email")).put("mobile", in.getString("mobile"))
                        .put("password", in.getString("password")));
                return reply("success", "Account created, please log in");
            case "login.php":
                JSONObject account = userWithMobile(in.optString("mobile"));
                if (account == null || !account.getString("password").equals(in.optString("password"))) {
                    return reply("error", "Invalid mobile number or password");
                }
                return reply("success", "Login successful").put("user_data", userData(account));
            case "splashdata.php":
                JSONObject splash = user == null ? reply("error", "User not found")
                        : reply("success", "Welcome back").put("user_data", userData(user));
                return splash.put("admin_links", adminLinks);
            case "get_user_devices.php":
                if (user == null) {
                    return reply("error", "User not found");
                }
                JSONArray devices = new JSONArray();
                for (Map.Entry<String, Integer> owner : owners.entrySet()) {
                    if (owner.getValue() == userId) {
                        devices.put(new JSONObject().put("device_id", owner.getKey())
                                .put("device_name", deviceNames.get(owner.getKey())));
                    }
                }
                return reply("success", devices.length() + " device(s)").put("devices", devices);
            case "add_device.php":
                String deviceId = in.optString("device_id");
                if (user == null) {
                    return reply("error", "User not found");
                } else if (!deviceNames.containsKey(deviceId)) {
                    return reply("error", "Unknown device ID");
                } else if (owners.containsKey(deviceId)) {
                    return reply("error", "Device is already assigned");
                }
                owners.put(deviceId, userId);
                return reply("success", "Device added");
            default:
                return reply("error", "Unknown endpoint " + endpoint);
        }
    }

    private JSONObject userWithMobile(String mobile) throws JSONException {
        for (JSONObject user : users) {
            if (user.getString("mobile").equals(mobile.trim())) {
                return user;
            }
        }
        return null;
    }

    private static JSONObject userData(JSONObject user) throws JSONException {
        return new JSONObject().put("user_id", user.getInt("user_id")).put("user_name", user.getString("user_name"))
                .put("user_email", user.getString("user_email"));
    }

    private static JSONObject reply(String status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("message", message);
    }
}
