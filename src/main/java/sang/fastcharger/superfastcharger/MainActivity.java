package sang.fastcharger.superfastcharger;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher Activity: saves the current state and optimizes for charging.
 */
public class MainActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SettingHelper settingHelper = SettingHelper.getInstance(this);
        settingHelper.saveCurrentState();
        settingHelper.optimizeBattery();
    }
}
