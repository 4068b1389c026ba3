/*
 * Reads facts about the device and the app from the Android build constants, the default locale
 * and the package manager. It also checks whether the Play services package is installed in a
 * recent enough version.
 */
package com.galvivo.base

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.gcp.hivecore.HiveCoreInitProvider
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import java.util.Locale

/** What the SDK reads of the device and the app. */
object Android {
    private const val GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms"

    fun getAppVersion(): String? {
        val context = HiveCoreInitProvider.getInitContext()
        // Looks up the app's own package, which is always installed; versionName can still be null
        // when the manifest sets none.
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }

    fun getCountry(): String = Locale.getDefault().country

    fun getDeviceModel(): String = Build.MODEL

    fun getOSVersion(): String = Build.VERSION.RELEASE

    fun getOSVersionCode(): Int = Build.VERSION.SDK_INT

    /**
     * True when the Google Play services package is installed at minVersion or newer. Otherwise,
     * when showDialog is set and context is an activity, the Play services error dialog is shown.
     */
    fun isGooglePlayServicesAvailable(context: Context?, showDialog: Boolean = false, minVersion: Int = 0): Boolean {
        // When context is null the stored application context is used instead. That context is no
        // Activity, so no dialog can be shown then.
        val packageManager = (context ?: HiveCoreInitProvider.getInitContext()).packageManager
        val errorCode = try {
            val installed = packageManager.getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0).longVersionCode
            // With minVersion 0, any installed version passes. With installed 200 and minVersion
            // 300, the result is SERVICE_VERSION_UPDATE_REQUIRED.
            if (installed >= minVersion) ConnectionResult.SUCCESS else ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
        } catch (e: PackageManager.NameNotFoundException) {
            ConnectionResult.SERVICE_MISSING
        }
        if (errorCode != ConnectionResult.SUCCESS && showDialog && context is Activity) {
            // Request code 0 and no cancel listener, so nothing reports back whether the user
            // acted on the dialog.
            GooglePlayServicesUtil.getErrorDialog(errorCode, context, 0, null).show()
        }
        return errorCode == ConnectionResult.SUCCESS
    }
}
