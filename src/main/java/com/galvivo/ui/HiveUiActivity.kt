/*
 * Lets SDK code run a screen for a result without its own activity class. launchForResult stores
 * an OnActivityLifecycle under a fresh id in a static map, and the id travels in the intent. The
 * opened screen looks the id up and forwards its callbacks to that object. The map entry is
 * removed when the screen is destroyed.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * An empty screen that hands its onCreate, onActivityResult and onDestroy to the
 * OnActivityLifecycle it was opened with, so SDK code can start screens for a result.
 */
class HiveUiActivity : Activity() {

    private var lifecycle: OnActivityLifecycle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Ids start at 1, so the -1 for a missing extra never matches and the screen closes at
        // once.
        lifecycle = lifecycles[intent.getIntExtra(EXTRA_LIFECYCLE_ID, -1)]
        if (lifecycle == null) {
            finish()
            return
        }
        lifecycle?.onCreate(this, intent.extras)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        lifecycle?.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onDestroy() {
        lifecycle?.onDestroy(this)
        // Drops the map entry so the lifecycle object is not held after its screen is gone.
        lifecycles.remove(intent.getIntExtra(EXTRA_LIFECYCLE_ID, -1))
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_LIFECYCLE_ID = "com.galvivo.ui.lifecycle_id"
        private val nextId = AtomicInteger()
        private val lifecycles = ConcurrentHashMap<Int, OnActivityLifecycle>()

        /** Opens a HiveUiActivity from activity, on the main thread, with extras added to its intent. */
        fun launchForResult(activity: Activity?, extras: Bundle?, requestCode: Int, lifecycle: OnActivityLifecycle) {
            // With no activity, nothing is registered or opened.
            activity ?: return
            val id = nextId.incrementAndGet()
            // Registered before the launch, so the new screen's onCreate finds it.
            lifecycles[id] = lifecycle
            val intent = Intent(activity, HiveUiActivity::class.java).putExtra(EXTRA_LIFECYCLE_ID, id)
            extras?.let { intent.putExtras(it) }
            Handler(Looper.getMainLooper()).post { activity.startActivityForResult(intent, requestCode) }
        }
    }
}
