/*
 * Base class to override for the callbacks a HiveUiActivity forwards; each callback receives that
 * activity.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** What a HiveUiActivity hands on of its lifecycle; each method does nothing by default. */
open class OnActivityLifecycle {
    open fun onCreate(activity: Activity, bundle: Bundle?) {}

    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    open fun onDestroy(activity: Activity) {}
}
