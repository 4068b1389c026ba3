/*
 * Tracks which activity the app last created or resumed, so SDK code can open its screens on top
 * of it. Only create, resume and destroy change the field; the other callbacks are empty.
 */
package com.galvivo

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Keeps the app's most recent activity, the one SDK screens are opened from. HiveCoreInitProvider
 * registers it for the app's activity lifecycle callbacks at start.
 */
object HiveActivity : Application.ActivityLifecycleCallbacks {
    /**
     * Volatile, so a write made in a main-thread callback is seen by reads from other threads.
     */
    @Volatile
    var recentActivity: Activity? = null

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        recentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        recentActivity = activity
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Clears the field only if the destroyed activity is still the recent one. When B is
        // opened over A and A is later destroyed, B stays.
        if (recentActivity === activity) recentActivity = null
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
