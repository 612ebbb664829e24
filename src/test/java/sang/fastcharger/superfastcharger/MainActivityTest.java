/*
 * Checks with Robolectric that launching the launcher Activity records wifi, Bluetooth, screen
 * timeout and brightness in the "quick-charging" preferences and then lowers each of them.
 * launch() is shared with SettingHelperTest, so both test classes start from the same freshly
 * launched app.
 */
package sang.fastcharger.superfastcharger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /** Clears the helper kept from an earlier test, runs the clean-up task in place and launches the app. */
    static Activity launch() throws Exception
    {
        // Nulls the helper's static "instance" by reflection, so the next getInstance call starts
        // with no helper kept from an earlier test's Activity.
        java.lang.reflect.Field instance = SettingHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Background tasks run on the calling thread, so the work started during launch has
        // finished by the time setup returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startSavesTheStateAndOptimizesForCharging() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Each value is set to something other than the lowered state, so the saved copies prove
        // the state was read before optimizeBattery changed it.
        wifi.setWifiEnabled(true);
        BluetoothAdapter.getDefaultAdapter().enable();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);

        Activity activity = launch();

        SharedPreferences saved = app.getSharedPreferences("quick-charging", Context.MODE_PRIVATE);
        assertTrue(saved.getBoolean("wireless", false));
        assertTrue(saved.getBoolean("bluetooth", false));
        assertEquals(60000, saved.getInt("timeout", 0));
        assertEquals(200, saved.getInt("brightness", 0));
        // After saving, optimizeBattery turns wifi and Bluetooth off, sets the system timeout to
        // 15000 ms and sets window brightness to its lowest step.
        assertFalse(wifi.isWifiEnabled());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(15000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        // The window's brightness is on a 0 to 1 scale, so the stored brightness of 1 out of 255
        // shows here as 1/255.
        assertEquals(1 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
        // The kill toast is only seen after the main looper runs what the clean-up task posted to
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.lbl_kill), ShadowToast.getTextOfLatestToast());
    }
}
