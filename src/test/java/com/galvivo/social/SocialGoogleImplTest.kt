/*
 * Robolectric tests drive the SocialGoogleImpl instance through Google sign-in against the stubbed
 * Play services classes and a local GameServer. Before each test, startTheGame starts the app and
 * server, installs a package named for Play services, deletes the stored properties, disconnects
 * Google, marks AuthImpl initialized and sets up MainActivity. The SDK opens HiveUiActivity
 * screens: nextUiScreen takes the next such intent and builds the activity from it, and signIn
 * feeds that screen an account result. Both listeners append to one shared list, which answer()
 * drains from the front in arrival order. A test makes the stub connect fail by setting
 * GoogleApiClient.connectionFailure, and stopServer clears it afterwards.
 */
package com.galvivo.social

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.dranotix.jobchangers.MainActivity
import com.dranotix.jobchangers.idleUntil
import com.dranotix.jobchangers.startApp
import com.dranotix.jobchangers.startGameServer
import com.galvivo.ResultAPI
import com.galvivo.SocialGoogle
import com.galvivo.auth.AuthImpl
import com.galvivo.base.Property
import com.galvivo.ui.HiveUiActivity
import com.google.android.gms.auth.api.signin.GoogleSignInApi
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import gameserver.GameServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SocialGoogleImplTest {
    /**
     * The instance from getInstance is kept across a test's calls, so startTheGame disconnects it
     * first to start each test unconnected.
     */
    private val google = SocialGoogleImpl.getInstance()
    private lateinit var server: GameServer

    /**
     * One record per listener call: the profile listener fills profiles, the request listener
     * fills json, and the other field stays null.
     */
    private class Answer(val result: ResultAPI, val profiles: List<SocialGoogle.ProfileGoogle>?, val json: String?)

    /**
     * JUnit builds a new test instance per test, so this list starts empty each time; answer()
     * removes from index 0, so answers are read in the order the listeners fired.
     */
    private var answers = mutableListOf<Answer>()
    private val profileListener = SocialGoogleImpl.SocialProfileGoogleListener { result, profiles -> answers.add(Answer(result, profiles, null)) }
    private val requestListener = SocialGoogle.SocialRequestListener { result, json -> answers.add(Answer(result, null, json)) }

    @Before
    fun startTheGame() {
        startApp()
        server = startGameServer()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.gms"
            longVersionCode = 240000000
            applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.gms" }
        })
        // The retry test counts SocialKeys.RETRY_PGS from zero up to "3", so a count stored by an
        // earlier test must not remain.
        Property.INSTANCE.deletePropertyFile()
        google.disconnect()
        // Calls go ahead only while this is true; the first test clears it to get NEED_INITIALIZE.
        AuthImpl.isInitialize = true
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun stopServer() {
        // The field is static on the stub client, so a failure left set here would make every
        // connect in the next test fail too.
        GoogleApiClient.connectionFailure = null
        server.stop()
    }

    /** The next HiveUiActivity the SDK opened, started as Android would. */
    private fun nextUiScreen(): ActivityController<HiveUiActivity> {
        var intent: Intent? = null
        // nextStartedActivity removes each intent it returns, so started activities for other
        // classes are dropped until a HiveUiActivity intent turns up.
        idleUntil {
            intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
                ?.takeIf { it.component?.className == HiveUiActivity::class.java.name }
            intent != null
        }
        // setup takes the screen through create, start and resume with the intent the SDK sent.
        return Robolectric.buildActivity(HiveUiActivity::class.java, intent).setup()
    }

    /** Plays the Google sign-in screen: it answers with the player's account. */
    private fun signIn(): HiveUiActivity {
        val screen = nextUiScreen().get()
        val account = Intent()
            .putExtra(GoogleSignInApi.EXTRA_ID, "112233445566")
            .putExtra(GoogleSignInApi.EXTRA_EMAIL, "player@example.com")
            .putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "Player One")
            .putExtra(GoogleSignInApi.EXTRA_PHOTO_URL, "https://example.com/p.png")
        // The stub GoogleSignInApi builds the account from these extras; because EXTRA_ID is
        // present, the result counts as signed in. The result is delivered under request code
        // 24535.
        shadowOf(screen).callOnActivityResult(24535, Activity.RESULT_OK, account)
        return screen
    }

    private fun answer(): Answer {
        idleUntil { answers.isNotEmpty() }
        return answers.removeAt(0)
    }

    @Test
    fun getMyProfileNeedsAuthThenSignsInAndGivesTheProfile() {
        AuthImpl.isInitialize = false
        // Without initialization the call returns -9 and still reports NEED_INITIALIZE to the
        // listener, so answer() finds it.
        assertEquals(-9, google.getMyProfile(profileListener))
        assertEquals(ResultAPI.NEED_INITIALIZE, answer().result.errorCode)

        AuthImpl.isInitialize = true
        // A return of 0 only starts the flow; the profile arrives after signIn answers the screen.
        assertEquals(0, google.getMyProfile(profileListener))
        signIn()
        val answer = answer()

        assertTrue(answer.result.isSuccess())
        // single() fails unless exactly one profile came back; each field must match the extras
        // signIn sent.
        val profile = answer.profiles!!.single()
        assertEquals("112233445566", profile.userId)
        assertEquals("player@example.com", profile.email)
        assertEquals("Player One", profile.displayName)
        assertEquals("https://example.com/p.png", profile.profileImageUrl)
    }

    @Test
    fun backingOutOfTheSignInScreenAnswersCanceled() {
        google.getMyProfile(profileListener)
        // The screen is torn down without any result. This is how the test plays backing out,
        // which must answer CANCELED with SocialGoogleCancelGetProfile.
        nextUiScreen().pause().stop().destroy()

        val answer = answer()
        assertEquals(ResultAPI.CANCELED, answer.result.errorCode)
        assertEquals(ResultAPI.Code.SocialGoogleCancelGetProfile, answer.result.code)
    }

    @Test
    fun aCallMadeWhileTheFirstIsConnectingLeavesTheFirstItsConnection() {
        google.getMyProfile(profileListener)
        signIn()
        val second = LinkedBlockingQueue<ResultAPI>()
        // The second call is made before the looper is idled again, while the first call's connect
        // is still pending, so it must be answered IN_PROGRESS. poll waits up to 10 seconds, and
        // !! fails if nothing arrives.
        google.getMyProfile { result, _ -> second.add(result) }

        assertEquals(ResultAPI.IN_PROGRESS, second.poll(10, TimeUnit.SECONDS)!!.errorCode)
        assertTrue(answer().result.isSuccess())
        assertTrue(google.isConnected())
    }

    @Test
    fun getMyProfileWithoutAListenerSurvivesASignInAndACancel() {
        // With a null listener there is nothing to check, so the test passes if neither the
        // sign-in nor the cancel below throws.
        google.getMyProfile(null)
        signIn()
        // The wait lets the first connect finish, so that after disconnect the second call opens a
        // fresh sign-in screen.
        idleUntil { google.isConnected() }

        google.disconnect()
        google.getMyProfile(null)
        nextUiScreen().pause().stop().destroy()
    }

    @Test
    fun requestSocialConnectPostsTheUserDataAndHandsBackTheServersJson() {
        google.requestSocialConnect(requestListener)
        signIn()
        val answer = answer()

        assertTrue(answer.result.isSuccess())
        // The server's socialConnect copies user_data.uid into social_uid, so this shows the id
        // from signIn made the round trip.
        assertEquals("112233445566", JSONObject(answer.json!!).getString("social_uid"))
        // server.requests holds every request the server answered; the body must carry the service
        // type and the display name as screen_name.
        val request = server.requests.poll(10, TimeUnit.SECONDS)!!
        assertEquals("/social/connect", request.getString("path"))
        assertEquals("googleplus", request.getJSONObject("body").getString("service_type"))
        assertEquals("Player One", request.getJSONObject("body").getJSONObject("user_data").getString("screen_name"))
    }

    @Test
    fun getFriendsGivesAnEmptyListOnceConnected() {
        google.getFriends(profileListener)
        signIn()
        val answer = answer()

        assertTrue(answer.result.isSuccess())
        // Once connected, the friends list is empty but not null.
        assertTrue(answer.profiles!!.isEmpty())
    }

    @Test
    fun isAuthorizedFollowsTheConnectionAndDisconnectResetsTheRetryCounter() {
        google.isAuthorized(requestListener)
        // Before any sign-in, is_authorized is 0.
        assertEquals(0, JSONObject(answer().json!!).getInt("is_authorized"))

        google.getFriends(profileListener)
        signIn()
        answer()
        assertTrue(google.isConnected())
        google.isAuthorized(requestListener)
        assertEquals(1, JSONObject(answer().json!!).getInt("is_authorized"))

        // The count is set to 2 here, so the later "0" shows disconnect reset it rather than it
        // never being set.
        Property.INSTANCE.setValue(SocialKeys.RETRY_PGS, "2")
        google.disconnect()
        google.isAuthorized(requestListener)
        assertEquals(0, JSONObject(answer().json!!).getInt("is_authorized"))
        // This reads the value back through a separate Property on hive.properties, not through
        // INSTANCE.
        assertEquals("0", Property("hive.properties").getValue(SocialKeys.RETRY_PGS))
    }

    @Test
    fun threeCancelledResolutionsRefuseTheNextConnectAndTheOneAfterGoesAhead() {
        val resolution = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, Intent("resolve"), PendingIntent.FLAG_IMMUTABLE)
        // Every connect now fails with SIGN_IN_REQUIRED and a resolution, so each sign-in leads to
        // a second screen that starts the resolution.
        GoogleApiClient.connectionFailure = ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution)
        repeat(3) {
            google.getMyProfile(profileListener)
            signIn()
            val resolutionScreen = nextUiScreen().get()
            assertEquals(19000, shadowOf(resolutionScreen).lastIntentSenderRequest.requestCode)
            // Cancelling the resolution under request code 19000 answers CANCELED. After three
            // rounds the stored count goes 1, 2, 3.
            shadowOf(resolutionScreen).callOnActivityResult(19000, Activity.RESULT_CANCELED, null)
            assertEquals(ResultAPI.CANCELED, answer().result.errorCode)
        }
        assertEquals("3", Property.INSTANCE.getValue(SocialKeys.RETRY_PGS))

        google.getMyProfile(profileListener)
        // With the count at 3, this call is refused with this message. No screen is opened, so
        // signIn is not called.
        assertEquals("Over retry 3time", answer().result.message)

        google.getMyProfile(profileListener)
        // The call after the refusal goes ahead and opens a screen, and the count is back at "0".
        nextUiScreen()
        assertEquals("0", Property.INSTANCE.getValue(SocialKeys.RETRY_PGS))
    }

    @Test
    fun aMissingPlayServicesFailureOpensTheErrorDialogAndCancellingItAnswersAnError() {
        // SERVICE_MISSING comes without a resolution, so after sign-in the SDK shows the stub
        // error dialog on a new screen rather than starting a resolution.
        GoogleApiClient.connectionFailure = ConnectionResult(ConnectionResult.SERVICE_MISSING, null)
        google.getMyProfile(profileListener)
        signIn()
        val dialogScreen = nextUiScreen().get()
        // Cancelling runs the dialog's cancel listener. This must answer NOT_SUPPORTED with
        // SocialGoogleCancelConnect and finish the dialog's screen.
        ShadowDialog.getLatestDialog().cancel()

        val answer = answer()
        assertEquals(ResultAPI.NOT_SUPPORTED, answer.result.errorCode)
        assertEquals(ResultAPI.Code.SocialGoogleCancelConnect, answer.result.code)
        assertTrue(dialogScreen.isFinishing)
    }
}
