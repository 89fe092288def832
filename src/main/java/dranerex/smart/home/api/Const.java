package dranerex.smart.home.api;

public class Const {

    /**
     * Must end with "/", since every endpoint is appended directly, e.g. "login.php" gives
     * ".../api/login.php". The system property dranerex.base_url replaces it, e.g. for a local server.
     */
    public static final String BASE_URL = System.getProperty("dranerex.base_url", "https://smarthome.example/api/");

    public static final String LOGIN_URL = BASE_URL + "login.php";

    // SharedPreferences keys
    public static final String PREF_USER_ID = "user_id";
    /**
     * Renaming a preference key leaves values stored under the old key unread.
     */
    public static final String PREF_USER_NAME = "user_name";
    public static final String PREF_USER_EMAIL = "user_email";
    public static final String PREF_IS_LOGGED_IN = "is_logged_in";
    public static final String PREF_USER_STATUS = "user_status";
    public static final String PREF_YOUTUBE_LINK = "youtube_link";
    public static final String PREF_WHATSAPP_LINK = "whatsapp_link";

    public static final String PREF_ABOUT_US_LINK = "about_us_link";
    // Request timeout in milliseconds (30 seconds)
    public static final int TIMEOUT = 30000;
    public static final String DUMMY_DATA_URL = BASE_URL + "dummy_data";

    public static final String SIGNUP_URL = BASE_URL + "signup.php";

    public static final String SPLASH_DATA_URL = BASE_URL + "splashdata.php";
    public static final String ADD_DEVICE_URL = BASE_URL + "add_device.php";
    public static final String GET_USER_DEVICES = BASE_URL + "get_user_devices.php";

    // API Response Status
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_FAILED = 400;
    public static final int STATUS_UNAUTHORIZED = 401;

    // Device status
    public static final int DEVICE_STATUS_ACTIVE = 1;
    public static final int DEVICE_STATUS_INACTIVE = 0;

    // Intent extra keys
    public static final String INTENT_KEY_DEVICE_NAME = "device_name";
    /**
     * Sender and receiver must use the same key for the extra to be found.
     */
    public static final String INTENT_KEY_DEVICE_ID = "device_id";
}
