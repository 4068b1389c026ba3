/*
 * Forwards any launch straight to the package's launcher activity: it resolves that activity's
 * class from the package's launch intent, starts it, and finishes itself without showing any
 * content.
 */
package hive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.safedk.android.utils.Logger;

/**
 * Forwards hive deeplink navigation to the app's launcher activity.
 */

public class HiveDeeplinkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the title bar; this has to come before content is set, and none is set here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Log.v("HiveDeeplinkActvity", "Returning to main activity");
        // Any exception from building or starting the intent is printed, and finish() runs either
        // way.
        try {
            Intent intent = new Intent(this, getMainActivityClass());
            safedk_HiveDeeplinkActivity_startActivity(this, intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finish();
    }

    /**
     * Loads the launcher component's class by name; returns null when there is no launch intent or
     * the class cannot be loaded.
     */
    private Class<?> getMainActivityClass() {
        String packageName = getPackageName();
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        try {
            String className = launchIntent.getComponent().getClassName();
            return Class.forName(className);
        } catch (Exception e) {
            Log.e("HiveDeeplinkActvity", "Unable to find Main Activity Class");
        }
        return null;
    }

    // Logs the call and starts the activity unless the intent is null
    public static void safedk_HiveDeeplinkActivity_startActivity(HiveDeeplinkActivity caller, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lhive/HiveDeeplinkActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        caller.startActivity(intent);
    }

}
