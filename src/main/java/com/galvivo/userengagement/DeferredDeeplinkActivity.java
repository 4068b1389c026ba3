/*
 * Receives an incoming deeplink intent, stores its URI under the key deferred_deeplink_info both
 * in Property and in this activity's private SharedPreferences, then starts the package's launcher
 * activity in a new task and finishes itself. The static activity field is set during onCreate and
 * is what the three static preference helpers read from, so they return null or do nothing until
 * an instance has been created. Each step sits in its own try/catch that only logs, so a failure
 * in styling, storing or launching does not stop the steps after it.
 */
package com.galvivo.userengagement;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.gcp.hivecore.Logger;
import com.galvivo.base.Property;

public class DeferredDeeplinkActivity extends Activity
{
    /**
     * Holds the most recently created instance; the static helpers all call getPreferences on it,
     * so they share that activity's single private preferences file.
     */
    private static Activity activity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Styling failures, such as getActionBar() returning null, are logged and skipped so the
        // deeplink is still handled.
        try {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getActionBar().hide();
        } catch(Exception ex) {
            Log.d("DeferredDeeplink", "onCreate exception(set view option) : " + ex.toString());
        }

        // Must be assigned before the save below, because setSharedPreferencesData silently
        // returns while this is null.
        activity = this;

        try {
            Intent intent = getIntent();

            // Intents without an action are treated as carrying no deeplink and go straight to the
            // launcher.
            if (intent != null && intent.getAction() != null) {
                // retrieve deeplink data
                Uri uri = intent.getData();
                if (uri != null) {
                    try {
                        // save deeplink data
                        Property.Companion.getINSTANCE().setValue("deferred_deeplink_info", uri.toString(), Property.PropertySaveOption.SaveEmptyString);
                        Property.Companion.getINSTANCE().writeProperties();

                        // also keep a copy in the shared preferences
                        setSharedPreferencesData("deferred_deeplink_info", uri.toString());
                    } catch (Exception ex) {
                        Log.d("DeferredDeeplink", "onCreate exception(set properties) : " + ex.toString());
                    }

                    // Reads both stores back and logs them, so the two saved copies can be
                    // compared.
                    Logger.INSTANCE.d("DeferredDeeplink, property data : " + Property.Companion.getINSTANCE().getValue("deferred_deeplink_info"));
                    Logger.INSTANCE.d("DeferredDeeplink, sharedPreferences data : " + getSharedPreferencesData("deferred_deeplink_info"));
                }
            }
        } catch(Exception ex) {
            Log.d("DeferredDeeplink", "onCreate exception(set intent) : " + ex.toString());
        }

        // Start the app's launcher activity
        startLauncherActivity();
    }

    private void startLauncherActivity() {
        try {
            PackageManager pm = this.getPackageManager();
            Intent inMainActivity = pm.getLaunchIntentForPackage(getPackageName());
            // getLaunchIntentForPackage returns null when the package has no launcher activity;
            // the resulting exception is logged and finish() still runs.
            inMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.d("DeferredDeeplink", "DeferredDeeplink, startLauncherActivity mainActivity");
            safedk_DeferredDeeplinkActivity_startActivity(this, inMainActivity);
        } catch (Exception ex) {
            Log.d("DeferredDeeplink", "DeferredDeeplink, startLauncherActivity exception : " + ex.toString());
        }
        finish();
    }

    /**
     * Returns null for a null or empty key, before any instance exists, or when the key has no
     * stored value.
     */
    public static String getSharedPreferencesData(String backup) {
        if (activity == null || TextUtils.isEmpty(backup)) {
            return null;
        }

        SharedPreferences preferences = activity.getPreferences(MODE_PRIVATE);
        return preferences.getString(backup, null);
    }
    public static void setSharedPreferencesData(String backup, String backupData) {
        if (activity == null || TextUtils.isEmpty(backup)) {
            return;
        }

        SharedPreferences preferences = activity.getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(backup, backupData);
        // commit() writes synchronously, so the value is already stored when onCreate reads it
        // back for logging.
        editor.commit();
    }
    public static void removeSharedPreferencesData(String backup) {
        if (activity == null || TextUtils.isEmpty(backup)) {
            return;
        }

        SharedPreferences preferences = activity.getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(backup);
        editor.commit();
    }

    // Logs the call and starts the activity unless the intent is null
    public static void safedk_DeferredDeeplinkActivity_startActivity(DeferredDeeplinkActivity caller, Intent intent) {
        com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Lcom/galvivo/userengagement/DeferredDeeplinkActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        caller.startActivity(intent);
    }
}
