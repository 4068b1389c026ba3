/*
 * Stores the application context first, so that getInitContext and everything built on it work. It
 * then copies the package name and the manifest's server address into Configuration and registers
 * HiveActivity. All data methods are empty stubs.
 */
package com.gcp.hivecore

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import com.galvivo.HiveActivity

/**
 * Started by Android with the app, before any activity: keeps the application context, reads the
 * Hive settings from the manifest and starts tracking the app's activities. It serves no data.
 */
class HiveCoreInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        // Without a context it returns false and stores nothing, so a later getInitContext throws
        // because the field is lateinit.
        val appContext = context?.applicationContext ?: return false
        initContext = appContext
        Configuration.appId = appContext.packageName
        // When the meta-data or the key is missing, serverUrl keeps its earlier value.
        appContext.packageManager.getApplicationInfo(appContext.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("com.gcp.hivecore.server_url")?.let { Configuration.serverUrl = it }
        (appContext as Application).registerActivityLifecycleCallbacks(HiveActivity)
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    companion object {
        private lateinit var initContext: Context

        fun getInitContext(): Context = initContext
    }
}
