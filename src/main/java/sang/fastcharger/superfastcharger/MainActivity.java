package sang.fastcharger.superfastcharger;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher Activity: loads the radio states from the device, saves the current state and
 * optimizes for charging.
 */
public class MainActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SettingHelper settingHelper = SettingHelper.getInstance(this);
        settingHelper.getWirelessStatus(true);
        settingHelper.getBluetoothStatus(true);
        settingHelper.getMobileDataStatus(true);
        settingHelper.saveCurrentState();
        settingHelper.optimizeBattery();
    }
}
