package sang.fastcharger.superfastcharger;

import android.util.Log;

/**
 * Writes formatted lines to the Android log.
 */
public class DebugLog
{
    private static final String TAG = "DebugLog";

    public static void i(String format, Object... args)
    {
        Log.i(TAG, String.format(format, args));
    }
}
