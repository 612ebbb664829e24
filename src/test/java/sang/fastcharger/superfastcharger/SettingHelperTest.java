/*
 * Runs each SettingHelper job and checks both the device side (wifi, Bluetooth, Settings.System
 * values, window attributes, broadcasts, started activities) and the helper's own getters. Many
 * getters return the value last loaded or set, and re-read the device only when passed true, which
 * several tests show by changing the device behind the helper's back. setUp launches the app
 * through MainActivityTest.launch, so saveCurrentState and optimizeBattery have already run before
 * each test.
 */
package sang.fastcharger.superfastcharger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each job runs through the helper that the app's start creates. */
@RunWith(RobolectricTestRunner.class)
public class SettingHelperTest
{
    private Application app;
    private ContentResolver resolver;
    private Activity activity;
    private SettingHelper helper;

    @Before
    public void start() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        activity = MainActivityTest.launch();
        helper = SettingHelper.getInstance(activity);
        // Drains the work queued during launch, such as the kill toast, so later checks on toasts
        // and dialogs see only their own.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WifiManager wifi()
    {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    private int system(String name) throws Exception
    {
        return Settings.System.getInt(resolver, name);
    }

    @Test
    public void restoreGivesTheSavedStateOrLowersEverything() throws Exception
    {
        // A known "on" state is set and then saved, so the restore can be told apart from the
        // lowered state that optimizeBattery leaves.
        helper.turnOnOffWireless(true);
        helper.turnOnOffBluetooth(true);
        helper.setTimeout(TIMEOUT.MINUTE_2);
        helper.setBrightness(128);
        helper.saveCurrentState();
        helper.optimizeBattery();
        assertFalse(wifi().isWifiEnabled());
        // The saved values come back: wifi and Bluetooth on, MINUTE_2 as 120000 ms, and brightness
        // 128.
        helper.loadSavedState();
        assertTrue(wifi().isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(120000, system(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(128, system(Settings.System.SCREEN_BRIGHTNESS));

        // With nothing saved, everything is lowered.
        app.getSharedPreferences("quick-charging", Context.MODE_PRIVATE).edit().clear().commit();
        // The lowered values match optimizeBattery's, which are a 15000 ms timeout and brightness
        // 1.
        helper.loadSavedState();
        assertFalse(wifi().isWifiEnabled());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(15000, system(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(1, system(Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void notificationWhenBatteryFullIsOnUntilTurnedOff()
    {
        // Both preference flags read true on a fresh install.
        assertTrue(helper.getNotificationWhenBatteryFull());
        helper.setNotificationWhenBatteryFull(false);
        assertFalse(helper.getNotificationWhenBatteryFull());
    }

    @Test
    public void autoStartIsOnUntilTurnedOff()
    {
        assertTrue(helper.getAutoStart());
        helper.setAutoStart(false);
        assertFalse(helper.getAutoStart());
    }

    @Test
    public void wirelessIsTurnedOnAndReloaded()
    {
        helper.turnOnOffWireless(true);
        assertTrue(wifi().isWifiEnabled());
        assertTrue(helper.getWirelessStatus());

        // Wifi is turned off outside the helper, so the status with no argument is still the
        // cached true, while passing true re-reads the device and gets false.
        wifi().setWifiEnabled(false);
        assertTrue(helper.getWirelessStatus());
        assertFalse(helper.getWirelessStatus(true));
    }

    /** Stands in for the device's connectivity service, which has the hidden setMobileDataEnabled. */
    public static class ConnectivityService extends IConnectivityManager.Default
    {
        /**
         * The field is boxed, so null shows that setMobileDataEnabled was never called, which is
         * different from a call made with false.
         */
        Boolean enabled;

        public void setMobileDataEnabled(boolean enabled)
        {
            this.enabled = enabled;
        }
    }

    @Test
    public void mobileDataIsTurnedOffThroughTheConnectivityService() throws Exception
    {
        // The start loaded mobile data as connected; Robolectric's own service has no
        // setMobileDataEnabled, so turning it off there failed and kept that value.
        assertTrue(helper.getMobileDataStatus());
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityService service = new ConnectivityService();
        // Puts the stub in place of ConnectivityManager's private service field, so a call to
        // setMobileDataEnabled is recorded instead of failing.
        Field field = ConnectivityManager.class.getDeclaredField("mService");
        field.setAccessible(true);
        field.set(manager, service);

        helper.turnOnOffMobileData(false);

        assertEquals(Boolean.FALSE, service.enabled);
        // The cached status follows the call. A fresh read still gives true because the stub only
        // records the call, and the shadow's mobile network stays as it was.
        assertFalse(helper.getMobileDataStatus());
        assertTrue(helper.getMobileDataStatus(true));

        // A device without mobile data has no such network.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // With no mobile NetworkInfo, a fresh read gives false.
        assertFalse(helper.getMobileDataStatus(true));
    }

    @Test
    public void bluetoothIsTurnedOnAndReloaded()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        helper.turnOnOffBluetooth(true);
        assertTrue(adapter.isEnabled());
        assertTrue(helper.getBluetoothStatus());

        adapter.disable();
        assertTrue(helper.getBluetoothStatus());
        assertFalse(helper.getBluetoothStatus(true));
    }

    @Test
    public void gpsChangeIsBroadcastOnlyWhenTheStateDiffers()
    {
        // GPS is loaded as on, so asking for on again sends no broadcast.
        assertTrue(helper.getGPSStatus());
        shadowOf(app).clearBroadcastIntents();
        helper.turnOnOffGPS(true);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // Turning it off broadcasts GPS_ENABLED_CHANGE with "enabled" set to false, and no
        // Activity is started on this path.
        helper.turnOnOffGPS(false);
        Intent change = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.location.GPS_ENABLED_CHANGE", change.getAction());
        assertFalse(change.getBooleanExtra("enabled", true));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With no providers setting, the location settings open instead.
        Settings.Secure.putString(resolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED, null);
        helper.turnOnOffGPS(false);
        // The settings screen is started from the helper's Activity, so it appears as that
        // Activity's next started intent.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void screenTimeoutIsReadAndSet() throws Exception
    {
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        // The helper maps 60000 ms to MINUTE_1.
        assertSame(TIMEOUT.MINUTE_1, helper.getTimeout());
        helper.setTimeout(TIMEOUT.MINUTE_5);
        assertEquals(300000, system(Settings.System.SCREEN_OFF_TIMEOUT));

        // NEVER only keeps the window on.
        helper.setTimeout(TIMEOUT.NEVER);
        // NEVER sets FLAG_KEEP_SCREEN_ON on the window and leaves the system timeout at the
        // earlier 300000.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(300000, system(Settings.System.SCREEN_OFF_TIMEOUT));

        Settings.System.putString(resolver, Settings.System.SCREEN_OFF_TIMEOUT, null);
        // A missing timeout setting reads as NEVER.
        assertSame(TIMEOUT.NEVER, helper.getTimeout());
    }

    @Test
    public void brightnessIsReadInManualModeAndSetOnTheWindow() throws Exception
    {
        // Brightness starts in automatic mode. Reading it also switches the mode to manual, as the
        // next assertion shows.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 200);
        assertEquals(200, helper.getBrightness());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, system(Settings.System.SCREEN_BRIGHTNESS_MODE));

        helper.setBrightness(51);
        assertEquals(51, system(Settings.System.SCREEN_BRIGHTNESS));
        // The window value is the stored level over 255: 51 / 255 = 0.2.
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
    }

    @Test
    public void deleteCacheKillsOtherProcessesAndSparesItsOwn()
    {
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Two running processes are faked, one from another package and one from the app itself,
        // so the test can see which one the clean-up kills.
        List<ActivityManager.RunningAppProcessInfo> processes = Arrays.asList(
                new ActivityManager.RunningAppProcessInfo("com.example.other", 2, null),
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null));
        shadowOf(manager).setProcesses(processes);

        ShadowToast.reset();
        helper.deleteCache();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The progress dialog is already showing when deleteCache returns, and it closes once the
        // main looper runs the task's result.
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        // The last background package killed is the other one, so the app's own process was
        // skipped.
        assertEquals("com.example.other", shadowOf(manager).getBackgroundPackage());
        assertEquals(app.getString(R.string.lbl_kill), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeoutChoicesComeFromTheirValuesWithTheirLabels()
    {
        // fromSecondValue maps 120000 to MINUTE_2 and maps a value with no matching choice, such
        // as 20000, to NEVER. toString gives the display label.
        assertSame(TIMEOUT.MINUTE_2, TIMEOUT.fromSecondValue(120000));
        assertEquals("2 minutes", TIMEOUT.MINUTE_2.toString());
        assertSame(TIMEOUT.NEVER, TIMEOUT.fromSecondValue(20000));
    }
}
