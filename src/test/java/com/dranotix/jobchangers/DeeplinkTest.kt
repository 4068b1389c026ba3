/*
 * Checks the two deep-link entry activities. The plain one opens MainActivity and finishes. The
 * deferred one also stores the link, both in the default Property file and in shared preferences,
 * but only when the intent carries an action.
 */
package com.dranotix.jobchangers

import android.content.Intent
import android.net.Uri
import com.galvivo.base.Property
import com.galvivo.userengagement.DeferredDeeplinkActivity
import hive.HiveDeeplinkActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeeplinkTest {
    private val uri = "jobchangers://event/welcome?code=77"

    @Before
    fun clearDefaultProperty() {
        // The provider must run first, because Property reads the stored context. The shared
        // default file is then cleared, so a link stored elsewhere cannot pass or fail the checks.
        startApp()
        Property.INSTANCE.deletePropertyFile()
    }

    /**
     * Takes the next intent the application recorded as started; the tests' !! fails when there
     * was none.
     */
    private fun launchedActivity(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun hiveDeeplinkOpensTheLauncherAndCloses() {
        // setPackage keeps the view intent aimed at this app.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(RuntimeEnvironment.getApplication().packageName)
        val activity = Robolectric.buildActivity(HiveDeeplinkActivity::class.java, intent).setup().get()

        assertEquals(MainActivity::class.java.name, launchedActivity().component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deferredDeeplinkStoresTheUriInBothStoresAndOpensTheLauncher() {
        val activity = Robolectric.buildActivity(DeferredDeeplinkActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get()

        assertEquals(uri, Property.INSTANCE.getValue("deferred_deeplink_info"))
        // A second object over the same file sees the link, so it was written to disk and not only
        // kept in memory.
        assertEquals(uri, Property("hive.properties").getValue("deferred_deeplink_info"))
        assertEquals(uri, DeferredDeeplinkActivity.getSharedPreferencesData("deferred_deeplink_info"))
        val launcher = launchedActivity()
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        // The mask isolates one flag, so the check passes whatever other flags the launcher intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launcher.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        assertTrue(activity.isFinishing)

        DeferredDeeplinkActivity.removeSharedPreferencesData("deferred_deeplink_info")
        assertNull(DeferredDeeplinkActivity.getSharedPreferencesData("deferred_deeplink_info"))
    }

    @Test
    fun deferredDeeplinkWithoutAnActionStoresNothingAndStillOpensTheLauncher() {
        val intent = Intent().setData(Uri.parse(uri))
        val activity = Robolectric.buildActivity(DeferredDeeplinkActivity::class.java, intent).setup().get()

        // Without ACTION_VIEW neither store gets the link, yet the launcher still opens.
        assertNull(Property.INSTANCE.getValue("deferred_deeplink_info"))
        assertNull(DeferredDeeplinkActivity.getSharedPreferencesData("deferred_deeplink_info"))
        assertEquals(MainActivity::class.java.name, launchedActivity().component!!.className)
        assertTrue(activity.isFinishing)
    }
}
