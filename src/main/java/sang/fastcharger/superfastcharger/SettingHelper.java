/*
 * Switches device settings to a low-power profile while charging and can restore them afterwards.
 * One shared instance holds a single context and cached on/off flags for mobile data, Wi-Fi and
 * Bluetooth. saveCurrentState copies the live settings into private preferences. optimizeBattery
 * turns the radios off, shortens the screen timeout, dims the screen and starts a background task
 * that kills other apps' background processes and asks the system to free storage. loadSavedState
 * writes the saved values back, so it only restores the user's earlier state if saveCurrentState
 * ran first; otherwise it applies defaults.
 */
package sang.fastcharger.superfastcharger;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class SettingHelper
{
    private static SettingHelper instance = null;
    public static final int notificationId = 1234;

    private static final String PREFERENCE_NAME = "quick-charging";
    private static final String KEY_MOBILE_DATA = "mobile-data";
    private static final String KEY_WIRELESS = "wireless";
    private static final String KEY_GPS = "gps";
    private static final String KEY_BLUETOOTH = "bluetooth";
    private static final String KEY_TIME_OUT = "timeout";
    private static final String KEY_BRIGHTNESS = "brightness";
    private static final String KEY_NOTIFY_BATTERY_FULL = "notify-battery-full";
    private static final String KEY_AUTO_START = "auto-start";

    /**
     * Must be an Activity for setBrightness and for setTimeout(NEVER), which cast it to reach the
     * window.
     */
    private Context context;
    /**
     * Last known state of each radio, set by the turnOnOff methods and by the reload overloads of
     * the status getters; false until one of them runs.
     */
    private boolean mobileData;
    private boolean wireless;
    private boolean bluetooth;

    private SettingHelper(Context context)
    {
        this.context = context;
    }

    /**
     * Created on the first call and kept for the process, so later calls ignore their context
     * argument.
     */
    public static SettingHelper getInstance(Context context)
    {
        if (instance == null)
            instance = new SettingHelper(context);

        return instance;
    }

    /**
     * Returns before cache deletion finishes, because deleteCache only starts an AsyncTask;
     * brightness 1 gives a window brightness of 1/255.
     */
    public void optimizeBattery()
    {
        turnOnOffMobileData(false);
        turnOnOffWireless(false);
        turnOnOffGPS(false);
        turnOnOffBluetooth(false);
        setTimeout(TIMEOUT.SECOND_15);
        deleteCache();
        setBrightness(1);
    }

    /**
     * Mobile data, Wi-Fi and Bluetooth are reloaded from the device into the cached fields, and
     * GPS, timeout and brightness are read live.
     */
    public void saveCurrentState()
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_MOBILE_DATA, getMobileDataStatus(true));
        editor.putBoolean(KEY_WIRELESS, getWirelessStatus(true));
        editor.putBoolean(KEY_GPS, getGPSStatus());
        editor.putBoolean(KEY_BLUETOOTH, getBluetoothStatus(true));
        // A device timeout that matches no enum value, e.g. 45000, is saved as -1 and later
        // restored as NEVER.
        editor.putInt(KEY_TIME_OUT, getTimeout().getSecond());
        editor.putInt(KEY_BRIGHTNESS, getBrightness());
        editor.apply();
    }

    /**
     * Missing keys fall back to radios and GPS off, a 15000 ms timeout and brightness 1. The
     * assignments inside the calls set the cached flags before switching, so the mobile data flag
     * takes the saved value even if the reflective call then fails.
     */
    public void loadSavedState()
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        turnOnOffMobileData(mobileData = sharedPreferences.getBoolean(KEY_MOBILE_DATA, false));
        turnOnOffWireless(wireless = sharedPreferences.getBoolean(KEY_WIRELESS, false));
        turnOnOffGPS(sharedPreferences.getBoolean(KEY_GPS, false));
        turnOnOffBluetooth(bluetooth = sharedPreferences.getBoolean(KEY_BLUETOOTH, false));
        setTimeout(TIMEOUT.fromSecondValue(sharedPreferences.getInt(KEY_TIME_OUT, TIMEOUT.SECOND_15.getSecond())));
        setBrightness(sharedPreferences.getInt(KEY_BRIGHTNESS, 1));
    }

    /**
     * Both toggles in this class default to true when never set.
     */
    public boolean getNotificationWhenBatteryFull()
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(KEY_NOTIFY_BATTERY_FULL, true);
    }

    public void setNotificationWhenBatteryFull(boolean enabled)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_NOTIFY_BATTERY_FULL, enabled);
        editor.apply();
    }

    public boolean getAutoStart()
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(KEY_AUTO_START, true);
    }
    /**
     * apply writes to disk in the background, but the in-memory preferences show the new value at
     * once.
     */
    public void setAutoStart(boolean enabled)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_AUTO_START, enabled);
        editor.apply();
    }

    /**
     * The cached flag takes the requested value whatever setWifiEnabled reports.
     */
    public void turnOnOffWireless(boolean enable)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(enable);
        wireless = enable;
    }
    /**
     * Returns the cached flag without asking the device; the reload overload gives the live state.
     */
    public boolean getWirelessStatus()
    {
        return wireless;
    }
    public boolean getWirelessStatus(boolean reload)
    {
        if (reload)
        {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wireless = wifiManager.isWifiEnabled();
        }
        return wireless;
    }

    /**
     * Any failure in the lookup or the call, such as a missing field or method, is caught and
     * printed, and the caller gets no return value either way.
     */
    public void turnOnOffMobileData(boolean enable)
    {
        final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try
        {
            // Calls the hidden setMobileDataEnabled on the internal connectivity service via reflection
            final Class conmanClass = Class.forName(conman.getClass().getName());
            final Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
            iConnectivityManagerField.setAccessible(true);
            final Object iConnectivityManager = iConnectivityManagerField.get(conman);
            final Class iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
            final Method mobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            mobileDataEnabledMethod.setAccessible(true);
            mobileDataEnabledMethod.invoke(iConnectivityManager, enable);

            // Reached only if every reflective step succeeded, so after a failure the cached flag
            // keeps its old value.
            mobileData = enable;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    public boolean getMobileDataStatus()
    {
        return mobileData;
    }
    public boolean getMobileDataStatus(boolean reload)
    {
        if (reload)
        {
            ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A device without mobile data, such as a Wi-Fi-only tablet, has no such network.
            NetworkInfo networkInfo = conman.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Counts mobile data as on only while that network is connected or connecting, so data
            // that is enabled but has no connection reads as off.
            mobileData = networkInfo != null && networkInfo.isConnectedOrConnecting();
        }

        return mobileData;
    }

    /**
     * Sets the system brightness mode to manual before reading, so calling this also turns off
     * automatic brightness; if the setting is missing it returns 1.
     */
    public int getBrightness()
    {
        int brightness = 1;
        ContentResolver cResolver = context.getContentResolver();

        try
        {
            Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            brightness = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e)
        {
            e.printStackTrace();
        }

        return brightness;
    }
    /**
     * Writes the system value on a 0 to 255 scale and also sets the current window, which takes a
     * 0 to 1 fraction: 255 gives 1.0, 128 gives about 0.50 and 1 gives about 0.004.
     */
    public void setBrightness(int brightness)
    {
        ContentResolver cResolver = context.getContentResolver();
        Window window = ((Activity)context).getWindow();
        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
        WindowManager.LayoutParams layoutpars = window.getAttributes();
        layoutpars.screenBrightness = brightness / (float) 255;
        window.setAttributes(layoutpars);
    }

    /**
     * First sends a broadcast. If the allowed-providers string still disagrees with the target, it
     * sends a second broadcast to the settings widget provider. Any exception, including one from
     * a null providers string, falls back to opening the location settings screen.
     */
    public void turnOnOffGPS(boolean enabled)
    {
        // Asking for the current GPS state does nothing.
        if (getGPSStatus() != enabled)
        {
            try
            {
                Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");
                intent.putExtra("enabled", enabled);
                context.sendBroadcast(intent);

                String provider = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                // Checked after the first broadcast, so the second one is sent only when the
                // providers string does not yet show the target state.
                if ((enabled && !provider.contains("gps")) || (!enabled && provider.contains("gps")))
                {
                    final Intent poke = new Intent();
                    poke.setClassName("com.android.settings",
                            "com.android.settings.widget.SettingsAppWidgetProvider");
                    poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
                    poke.setData(Uri.parse("3"));
                    context.sendBroadcast(poke);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Queries the location service on each call; there is no cached GPS flag.
     */
    public boolean getGPSStatus()
    {
        LocationManager manager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
        return manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
    }

    /**
     * A missing setting leaves -1 and any value with no matching constant also maps to NEVER, so
     * NEVER here can also mean the timeout was not recognised.
     */
    public TIMEOUT getTimeout()
    {
        int timeOut = -1;
        try
        {
            timeOut = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
        }
        catch (Settings.SettingNotFoundException e)
        {
            e.printStackTrace();
        }

        return TIMEOUT.fromSecondValue(timeOut);
    }

    /**
     * NEVER does not write the system setting; it keeps the current window on, which lasts only
     * while that Activity's window is shown and leaves the earlier system timeout in place. Other
     * values are written in milliseconds, e.g. 15000 for SECOND_15.
     */
    public void setTimeout(TIMEOUT screenOffTimeout)
    {
        int time = screenOffTimeout.getSecond();
        if (screenOffTimeout == TIMEOUT.NEVER)
        {
            ((Activity) context).getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, time);
    }

    /**
     * Calls enable or disable only when the adapter's state differs from the request; the cached
     * flag takes the requested value at once, while the adapter switches asynchronously.
     */
    public void turnOnOffBluetooth(boolean enabled)
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = bluetoothAdapter.isEnabled();
        if (enabled && !isEnabled)
        {
            bluetoothAdapter.enable();
        }
        else if (!enabled && isEnabled)
        {
            bluetoothAdapter.disable();
        }
        bluetooth = enabled;
    }

    public boolean getBluetoothStatus()
    {
        return bluetooth;
    }

    public boolean getBluetoothStatus(boolean reload)
    {
        if (reload)
        {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetooth = bluetoothAdapter.isEnabled();
        }

        return bluetooth;
    }

    /**
     * A new task is needed on each call because an AsyncTask instance can run only once, and it
     * must be started from the main thread.
     */
    public void deleteCache()
    {
        new DeleteCache(context).execute();
    }

    /**
     * Shows a progress dialog and frees memory in the background, then reports in a toast how much
     * more memory is available.
     */
    private static class DeleteCache extends AsyncTask<Void, Void, Float>
    {
        private Context context;
        ProgressDialog dialog;

        public DeleteCache(Context context)
        {
            this.context = context;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            dialog.dismiss();
        }

        protected Float doInBackground(Void... params)
        {
            float size;
            try
            {
                final PackageManager packageManager = context.getPackageManager();

                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memoryinfo = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(memoryinfo);

                // Baseline for the before-and-after difference computed at the end.
                long firstMemory = memoryinfo.availMem;

                List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
                for (int i = 0; i < runningAppProcesses.size(); i++)
                {
                    ActivityManager.RunningAppProcessInfo runningAppProcessInfo = runningAppProcesses.get(i);
                    String componentName = runningAppProcessInfo.processName;
                    // Skips this app's own process by comparing the process name with the package
                    // name, ignoring case.
                    if (!context.getPackageName().equalsIgnoreCase(componentName))
                    {
                        am.killBackgroundProcesses(componentName);
                        DebugLog.i("kill component name : %s", componentName);
                    }
                    else
                    {
                        DebugLog.i("My component : %s", componentName);
                    }
                }

                CachePackageDataObserver clearCacheObserver = new CachePackageDataObserver();

                // Requesting the maximum amount of free storage makes the system clear app caches
                try
                {
                    Method freeStorageAndNotify = packageManager.getClass().getMethod("freeStorageAndNotify", Long.TYPE, IPackageDataObserver.class);
                    try
                    {
                        freeStorageAndNotify.setAccessible(true);
                        // The invoke result is logged as text. Nothing here waits for the observer
                        // callback, so the memory reading below may be taken before clearing
                        // finishes.
                        DebugLog.i(freeStorageAndNotify.invoke(packageManager, Long.MAX_VALUE, clearCacheObserver) + "");
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                } catch (NoSuchMethodException e)
                {
                    e.printStackTrace();
                }

                am.getMemoryInfo(memoryinfo);
                long lastMemory = memoryinfo.availMem;
                // Integer division to whole MiB happens before widening to float: going from 300
                // MiB to 421.5 MiB available gives 121.0, and a drop in available memory gives a
                // negative value.
                size = (lastMemory - firstMemory) / (1024 * 1024);
            }
            catch (Exception e)
            {
                // Any failure reports 0, which makes onPostExecute show the plain kill message
                // instead of an amount.
                size = 0;
            }
            return size;
        }

        @Override
        protected void onPostExecute(Float size)
        {
            dialog.dismiss();
            // A nonzero size such as 121.0 is formatted into lbl_delete_memory; exactly 0 selects
            // lbl_kill.
            Toast.makeText(context, size != 0 ? context.getString(R.string.lbl_delete_memory, String.valueOf(size)) : context.getString(R.string.lbl_kill), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Receives the completion callback of the storage-freeing request and only logs whether it
     * succeeded.
     */
    private static class CachePackageDataObserver extends IPackageDataObserver.Stub
    {
        @Override
        public void onRemoveCompleted(final String packageName, final boolean succeeded)
        {
            DebugLog.i("remove success: %b", succeeded);
        }
    }
}
