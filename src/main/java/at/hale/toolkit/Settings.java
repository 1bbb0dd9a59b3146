package at.hale.toolkit;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * This static class is for storing settings for the hale-toolkit library.
 * <p/>
 * Currently the following properties can be configured in the hale-toolkit.properties inside the assets
 * folder of your android project:
 * <p/>
 * max_retries:<br>
 * Maximum number of retries when trying to establish a connection to the device or when transmitting a command.<br>
 * Default: 3
 * <p/>
 * try_insecure_connection_after_x_retries:<br>
 * Allows to force fallback to insecure connection after a given number of retries.<br>
 * Default: 666
 * <p/>
 * retry_wait:<br>
 * Wait between retries or when to retry a connection in milliseconds<br>
 * Default: 500
 * <p/>
 * polling_interval:<br>
 * Interval at which to fetch status in milliseconds.<br>
 * Default: 2000
 * <p/>
 * read_command_timeout:<br>
 * Timeout value for reading a command in milliseconds. Timer starts when all data to transmit has been written to the socket.<br>
 * Default: 1000
 * <p/>
 * read_data_timeout:<br>
 * Timeout value for reading data in milliseconds. Timer starts when all data-requesting commands have been sent via the Bluetooth socket and is reset each time new data arrives!<br>
 * Default: 450
 * <p/>
 * watch_interval:<br>
 * Interval for checking if still connected<br>
 * Default: 1000
 * <p/>
 * stopped_timeout:<br>
 * Timeout in milliseconds for a taxi remaining in status stopped<br>
 * Default: 240000
 * <p/>
 * taximeter_read_trip_in_for_hire:<br>
 * If set to true, the library automatically reads a trip when vehicle switches into for hire mode.<br>
 * Default: true
 * <p/>
 * taximeter_eps_incomplete_trips:<br>
 * Replace characters that cannot be encoded in US-ASCII in incomplete trips when reading them
 * from the taximeter to a question mark (63)?<br>
 * Default: false
 * <p/>
 * printer_xon_timeout:<br>
 * Time in milliseconds how long the Printer verifies if it has received a XON. After it is reached an exception is thrown.<br>
 * Default: 20000
 * <p/>
 * trip_currency_resolution:<br>
 * Used rounding of decimal monetary values.
 * If set to 0.02, it will simulate the rounding of currency values on a 2 cent level.
 * Set it to 0.01 if you want to simulate rounding on a cent level.
 * Set it to 0 to disable rounding.<br>
 * Default: 0.01
 * <p/>
 * trip_auto_sanitize:<br>
 * Replace characters that cannot be sent to a printer in a trip receipt.<br>
 * Default: false
 * <p/>
 * log_level:<br>
 * Set to 0 to disable all logging. Higher values log more details.<br>
 * Default: 3
 */
public class Settings {
    public static final String MAX_RETRIES = "max_retries";
    public static final String TRY_INSECURE_CONNECTION_AFTER_X_RETRIES = "try_insecure_connection_after_x_retries";
    public static final String RETRY_WAIT = "retry_wait";
    public static final String POLLING_INTERVAL = "polling_interval";
    public static final String READ_COMMAND_TIMEOUT = "read_command_timeout";
    public static final String READ_DATA_TIMEOUT = "read_data_timeout";
    public static final String WATCH_INTERVAL = "watch_interval";
    public static final String STOPPED_TIMEOUT = "stopped_timeout";
    public static final String TAXIMETER_READ_TRIP_IN_FOR_HIRE = "taximeter_read_trip_in_for_hire";
    public static final String TAXIMETER_EPS_INCOMPLETE_TRIPS = "taximeter_eps_incomplete_trips";
    public static final String PRINTER_XON_TIMEOUT = "printer_xon_timeout";
    public static final String TRIP_CURRENCY_RESOLUTION = "trip_currency_resolution";
    public static final String TRIP_AUTO_SANITIZE = "trip_auto_sanitize";
    public static final String LOG_LEVEL = "log_level";
    protected static final String FILENAME = "assets/hale-toolkit.properties";
    /**
     * Values are converted with String.valueOf when stored, so the typed getters parse them back,
     * e.g. 0.01d becomes "0.01".
     */
    protected static final Map<String, Object> DEFAULTS = new HashMap<String, Object>() {{
        put(MAX_RETRIES, 3);
        put(TRY_INSECURE_CONNECTION_AFTER_X_RETRIES, 666);
        put(RETRY_WAIT, 500);
        put(POLLING_INTERVAL, 2000);
        put(READ_COMMAND_TIMEOUT, 1000);
        put(READ_DATA_TIMEOUT, 450);
        put(WATCH_INTERVAL, 1000);
        put(STOPPED_TIMEOUT, 240000);
        put(TAXIMETER_READ_TRIP_IN_FOR_HIRE, true);
        put(TAXIMETER_EPS_INCOMPLETE_TRIPS, false);
        put(PRINTER_XON_TIMEOUT, 20000);
        put(TRIP_CURRENCY_RESOLUTION, 0.01d);
        put(TRIP_AUTO_SANITIZE, false);
        put(LOG_LEVEL, 3);
    }};
    private static Settings sInstance;
    private final Properties mProp = new Properties();

    private Settings() {
        // The class's own loader is tried first, then the system loader. The first loader whose
        // file yields at least one property wins. An empty or unreadable file falls through to the
        // next loader.
        for (ClassLoader loader : new ClassLoader[]{getClass().getClassLoader(), ClassLoader.getSystemClassLoader()}) {
            InputStream is = loader.getResourceAsStream(FILENAME);
            if (is != null) {
                try {
                    // A read error is ignored; any properties loaded before the error are kept.
                    mProp.load(is);
                } catch (IOException e) {
                }
                try {
                    is.close();
                } catch (IOException e) {
                }
                if (!mProp.isEmpty())
                    break;
            }
        }
        // Runs last, so values from the file take precedence over defaults.
        setDefaults();
    }

    /**
     * Reads a String value from the loaded properties
     *
     * @param key specifies value to read
     * @return String representing the configuration value
     */
    public static String getString(String key) {
        return getInstance().mProp.getProperty(key);
    }

    /**
     * Reads a double value from the loaded properties
     *
     * @param key specifies value to read
     * @return A double representing the configuration value
     */
    public static double getDouble(String key) {
        // Throws if the key has no value or the value is not a number.
        return Double.valueOf(getString(key));
    }

    /**
     * Reads a integer value from the loaded properties
     *
     * @param key specifies value to read
     * @return A integer representing the configuration value
     */
    public static int getInt(String key) {
        // Throws NumberFormatException if the key has no value or the value is not an integer.
        return Integer.valueOf(getString(key));
    }

    /**
     * Reads a long value from the loaded properties
     *
     * @param key specifies value to read
     * @return A long representing the configuration value
     */
    public static long getLong(String key) {
        // Throws NumberFormatException if the key has no value or the value is not a long.
        return Long.valueOf(getString(key));
    }

    /**
     * Reads a boolean value from the loaded properties
     *
     * @param key specifies value to read
     * @return A boolean representing the configuration value
     */
    public static boolean getBoolean(String key) {
        // Boolean.valueOf yields true only for "true", ignoring case. A missing key or any other
        // text gives false.
        return Boolean.valueOf(getString(key));
    }

    /**
     * Changes or add a configuration value at runtime.
     *
     * @param key   Specifies value to change or to add.
     * @param value Calls String.valueOf() on it. The result is set in the internal properties
     *              collection.
     */
    public static void set(String key, Object value) {
        // Loads the file and defaults first if needed, then overrides. The change is in memory
        // only; a null value is stored as "null".
        getInstance().mProp.setProperty(key, String.valueOf(value));
    }

    private static Settings getInstance() {
        if (sInstance == null)
            sInstance = new Settings();
        return sInstance;
    }

    /**
     * Sets default values for every option
     */
    protected void setDefaults() {
        // Fills only keys still missing, so no loaded value is overwritten.
        for (String key : DEFAULTS.keySet()) {
            // set default value if value was not read from property file already!
            if (!mProp.containsKey(key))
                mProp.setProperty(key, String.valueOf(DEFAULTS.get(key)));
        }
    }
}
