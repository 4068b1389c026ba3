/*
 * Connects the user's Google account through Google Play services and answers profile, friend and
 * server-connect requests on top of that connection. Each public request first requires AuthImpl
 * to be initialized. If the shared static client is not connected, the request runs connect() and
 * calls itself again from the success callback, so the real work only happens once the client is
 * connected. connect() checks Play services and passes a retry gate fed by a persisted counter. It
 * then, on a background thread, builds the client if needed and launches a helper activity that
 * shows the Google sign-in screen, while separate helper activities handle connection failures.
 * The client and the signed-in account sit in static fields shared by all calls, and disconnect()
 * drops the client and resets the counter.
 */
package com.galvivo.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.gcp.hivecore.Configuration;
import com.gcp.hiveprotocol.socialapi.DeviceUsePgs;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.SocialGoogle;
import com.galvivo.SocialHive;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.auth.AuthImpl;
import com.galvivo.base.Android;
import com.galvivo.base.Property;
import com.galvivo.ui.HiveUiActivity;
import com.galvivo.ui.OnActivityLifecycle;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;

import kotlin.Unit;

import org.json.JSONObject;

public class SocialGoogleImpl {
    private static final String TAG = "SocialGoogleImpl";

    /**
     * Sent as service_type in the social/connect request and as service in the isAuthorized reply.
     */
    public final static String SERVICE_NAME = "googleplus";
    /**
     * Account taken from the last sign-in result and read by getMyProfile and
     * getUserDataFromGoogleSignInApi. It is cleared when disconnect signs out. A failed sign-in
     * stores null here while the client still goes on to connect.
     */
    private static GoogleSignInAccount googleSignInAccount;
    private static final SocialGoogleImpl socialGoogleImpl = new SocialGoogleImpl();
    /**
     * Shared by every request. Null means the next connect builds a fresh client; the cancel path
     * and most error paths set it back to null.
     */
    private static GoogleApiClient googleApiClient;

    /**
     * The private constructor and the eager static instance make this the only instance, but the
     * connection state itself lives in static fields.
     */
    public static SocialGoogleImpl getInstance() {
        return socialGoogleImpl;
    }

    private SocialGoogleImpl() {
    }

    ///////////////////////////////////////////////////////////////
    // region Google Profile

    public int getMyProfile(final SocialProfileGoogleListener listener) {

        // Reports NEED_INITIALIZE and returns -9 without touching the connection. The listener is
        // optional here and in the other request methods.
        if (!AuthImpl.INSTANCE.isInitialize()) {
            if (listener != null) {
                listener.onProfile(
                        new ResultAPI(ResultAPI.Companion.getNEED_INITIALIZE(), ResultAPI.Code.SocialGoogleNotInitialized, ""), null);
            }

            return -9;
        }

        // When not connected, the method returns 0 at once and the listener is answered later from
        // the connect callback. onSuccess re-enters this method with the client now connected, so
        // it reaches the else branch.
        if (!isConnected()) {
            connect(new SocialGoogleImpl.StatusCallback() {
                @Override
                public void onSuccess() {
                    getMyProfile(listener);
                }

                @Override
                public void onCancel() {
                    if (listener != null)
                        listener.onProfile(new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialGoogleCancelGetProfile, ""), null);
                    // Dropping the client makes the next request build a new one instead of
                    // reusing this attempt's client.
                    googleApiClient = null;
                }

                @Override
                public void onError(ResultAPI resultAPI) {
                    if (listener != null)
                        listener.onProfile(resultAPI, null);
                    // An IN_PROGRESS error leaves the client to the call that is still connecting it.
                    if (resultAPI.getCode() != ResultAPI.Code.SocialGoogleInProgressConnect)
                        googleApiClient = null;
                }
            });
        } else {
            ArrayList<SocialGoogle.ProfileGoogle> profileGoogles = new ArrayList<>();
            SocialGoogle.ProfileGoogle profileGoogle = new SocialGoogle.ProfileGoogle();
            // A connected client without an account arises when the sign-in result carried none.
            // The method then disconnects, which also resets the retry counter, and reports a
            // cancel with "User Canceled".
            if(googleSignInAccount != null) {

                profileGoogle.userId = googleSignInAccount.getId();
                profileGoogle.email= googleSignInAccount.getEmail();
                profileGoogle.displayName = googleSignInAccount.getDisplayName();
                // Accounts without a photo give a null URL; the empty string keeps profileImageUrl
                // non-null for the listener.
                if (googleSignInAccount.getPhotoUrl() != null)
                    profileGoogle.profileImageUrl = googleSignInAccount.getPhotoUrl().toString();
                else
                    profileGoogle.profileImageUrl = "";

                profileGoogles.add(profileGoogle);
                if (listener != null)
                    listener.onProfile(new ResultAPI(), profileGoogles);
            }else {
                disconnect();
                if (listener != null)
                    listener.onProfile(new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialGoogleResponseFailGetProfile, "User Canceled"), null);
            }
        }
        return 0;
    }


    public int requestSocialConnect(final SocialGoogle.SocialRequestListener listener) {

        if (!AuthImpl.INSTANCE.isInitialize()) {
            if (listener != null) {
                listener.onComplete(new ResultAPI(ResultAPI.Companion.getNEED_INITIALIZE(), ResultAPI.Code.SocialGoogleNotInitialized, ""), null);
            }

            return -9;
        }

        // Same connect-then-retry pattern as getMyProfile, and it reports the same cancel code as
        // getMyProfile.
        if (!isConnected()) {
            connect(new SocialGoogleImpl.StatusCallback() {
                @Override
                public void onSuccess() {
                    requestSocialConnect(listener);
                }

                @Override
                public void onCancel() {
                    if (listener != null)
                        listener.onComplete(new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialGoogleCancelGetProfile, ""), null);
                    googleApiClient = null;
                }

                @Override
                public void onError(ResultAPI resultAPI) {
                    if (listener != null)
                        listener.onComplete(resultAPI, null);
                    if (resultAPI.getCode() != ResultAPI.Code.SocialGoogleInProgressConnect)
                        googleApiClient = null;
                }
            });

        } else {
            try {
                JSONObject sendParam = new JSONObject();

                sendParam.put("service_type", SERVICE_NAME);

                // Without an account, user_data holds the error-shaped object built below, and the
                // request is still sent.
                sendParam.put("user_data", getUserDataFromGoogleSignInApi());
                // The listener receives the server's JSON as a string, or null when the request
                // produced no JSON body.
                SocialHiveImpl.INSTANCE.asyncRequest("social/connect", sendParam, new SocialHive.AsyncRequestListener() {
                    @Override
                    public void onComplete(ResultAPI resultAPI, JSONObject result) {

                        if (listener == null)
                            return;
                        if(result!= null)
                            listener.onComplete(resultAPI, result.toString());
                        else
                            listener.onComplete(resultAPI, null);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                // Returned when building the parameters throws; in that case the listener is never
                // called.
                return -9;
            }
        }
        return 0;
    }

    /**
     * Builds the user_data object for social/connect. With no account it fills error fields
     * (error_code 2003) instead of profile fields. A put that throws is only logged, leaving
     * whatever was filled so far.
     */
    private JSONObject getUserDataFromGoogleSignInApi() {
        JSONObject result = new JSONObject();
        try {
            if (googleSignInAccount != null) {
                result.put("uid",googleSignInAccount.getId());
                result.put("email",googleSignInAccount.getEmail());
                result.put("screen_name",googleSignInAccount.getDisplayName());
                // JSONObject.put with a null value removes the key, so a missing photo leaves no
                // picture entry.
                result.put("picture",googleSignInAccount.getPhotoUrl()); // google profile picture url
            } else {
                result.put("service", "googleplus");
                result.put("type", "social/request_user_profile");
                result.put("error_code", 2003);
                result.put("error_msg", "Can not get current Person.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // endregion Google Profile
    ///////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////
    // region Google Friend

    public int getFriends(final SocialProfileGoogleListener listener) {

        if (!AuthImpl.INSTANCE.isInitialize()) {
            if (listener != null) {
                listener.onProfile(
                        new ResultAPI(ResultAPI.Companion.getNEED_INITIALIZE(), ResultAPI.Code.SocialGoogleNotInitialized, ""), null);
            }

            return -9;
        }

        // Same connect-then-retry pattern as getMyProfile, but with the friends cancel code.
        if (!isConnected()) {
            connect(new SocialGoogleImpl.StatusCallback() {
                @Override
                public void onSuccess() {
                    getFriends(listener);
                }

                @Override
                public void onCancel() {
                    if (listener != null)
                        listener.onProfile(new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialGoogleCancelGetFriends, ""), null);
                    googleApiClient = null;
                }

                @Override
                public void onError(ResultAPI resultAPI) {
                    if (listener != null)
                        listener.onProfile(resultAPI, null);
                    if (resultAPI.getCode() != ResultAPI.Code.SocialGoogleInProgressConnect)
                        googleApiClient = null;
                }
            });

        } else {
            // Once connected, the listener always receives an empty list with a success result; no
            // friend lookup is made.
            ArrayList<SocialGoogle.ProfileGoogle> profileGoogles = new ArrayList<>();
            if (listener != null)
                listener.onProfile(new ResultAPI(), profileGoogles);
        }
        return 0;
    }

    // endregion Google Friend
    ///////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////
    // region Google Connect

    private void connect(final SocialGoogleImpl.StatusCallback callback) {

        // Callers receive exactly one StatusCallback outcome per attempt. The result may come from
        // this thread, from the connect thread, or later from a helper activity's callbacks.
        LoggerImpl.INSTANCE.i(TAG, "connect()");

        Activity activity = HiveActivity.INSTANCE.getRecentActivity();
        // Checked against the most recent activity with the minimum version from configuration.
        // Failure reports CANCELED before any client is built or any activity is launched.
        if(!Android.INSTANCE.isGooglePlayServicesAvailable(activity, true, Configuration.INSTANCE.getMinGooglePlayServices())) {
            callback.onError(new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialGoogleCancelConnect, "GooglePlayServices is not available"));
            return;
        }

        // The thread is only created here. It starts inside allow() below, so the retry gate
        // always runs before any client work.
        Thread connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Requesting email in the sign-in options is what makes getEmail available to the
                // profile and user_data code.
                if (googleApiClient == null) {
                    Context context = com.galvivo.Configuration.INSTANCE.getContext();
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .build();
                    googleApiClient = new GoogleApiClient.Builder(context)
                            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                            .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                                @Override
                                public void onConnected(Bundle bundle) {
                                    LoggerImpl.INSTANCE.i(TAG, "onConnected( " + bundle + " )");
                                    // A successful connection resets the persisted retry counter,
                                    // so earlier cancels no longer count against later attempts.
                                    Property.Companion.getINSTANCE().setValue(SocialKeys.INSTANCE.getRETRY_PGS(), "0", Property.PropertySaveOption.SaveEmptyString);
                                    Property.Companion.getINSTANCE().writeProperties();
                                    callback.onSuccess();
                                }

                                @Override
                                public void onConnectionSuspended(int i) {
                                    LoggerImpl.INSTANCE.i(TAG, "onConnectionSuspended( " + i + " )");
                                    // Reconnects with the same argument used by every other
                                    // connect call in this file.
                                    googleApiClient.connect(2);
                                }
                            })
                            .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                                // Stops a second resolution screen from opening while one is
                                // showing. It is set in onCreate and cleared when the result
                                // arrives or when starting the resolution fails.
                                private boolean isIntentInProgress = false;
                                @Override
                                public void onConnectionFailed(final ConnectionResult connectionResult) {

                                    LoggerImpl.INSTANCE.i(TAG, "onConnectionFailed : " + connectionResult.toString());

                                    if (isIntentInProgress) {
                                        LoggerImpl.INSTANCE.i(TAG, "onConnectionFailed : IntentInProgrssing");
                                        return;
                                    } else if (!isIntentInProgress && connectionResult.hasResolution()) {

                                        // The resolution runs inside a helper activity launched
                                        // with request code 19000. startResolutionForResult uses
                                        // the same code so that onActivityResult can match the
                                        // reply.
                                        HiveUiActivity.Companion.launchForResult(HiveActivity.INSTANCE.getRecentActivity(), null, 19000, new OnActivityLifecycle() {
                                            @Override
                                            public void onCreate(Activity activity, Bundle bundle) {
                                                super.onCreate(activity, bundle);

                                                try {
                                                    isIntentInProgress = true;
                                                    connectionResult.startResolutionForResult(activity, 19000);
                                                } catch (Exception e) {
                                                    // There was an error with the resolution intent. Try again.
                                                    isIntentInProgress = false;
                                                    // Starting the resolution failed, so another connect
                                                    // is tried. Its failure comes back through this same
                                                    // listener.
                                                    googleApiClient.connect(2);
                                                }
                                            }

                                            @Override
                                            public void onDestroy(Activity activity) {
                                                // If no matching result arrived, the flag is still
                                                // true, so closing the helper activity reports a
                                                // cancel. After onActivityResult has cleared the
                                                // flag, the finish() there triggers no second
                                                // callback.
                                                if (isIntentInProgress) {
                                                    callback.onCancel();
                                                }

                                                super.onDestroy(activity);
                                            }

                                            @Override
                                            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

                                                // Results for other request codes get the default
                                                // handling and leave the flag untouched.
                                                if (requestCode != 19000) {
                                                    super.onActivityResult(activity, requestCode, resultCode, data);
                                                    return;
                                                }
                                                isIntentInProgress =false;
                                                if (resultCode == Activity.RESULT_OK) {
                                                    try {
                                                        if (googleApiClient != null) {
                                                            if (!googleApiClient.isConnected()) {
                                                                googleApiClient.connect(2);
                                                            }
                                                        } else {
                                                            // Thrown only to reach the catch below, which turns
                                                            // a missing client into onError.
                                                            throw new NullPointerException("googleApiClient is null");
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        callback.onError(new ResultAPI(ResultAPI.Companion.getUNKNOWN(), ResultAPI.Code.SocialGoogleResponseFailConnect, e.getMessage()));
                                                    }
                                                } else if (resultCode == Activity.RESULT_CANCELED) {
                                                    // Only this user-cancel path adds to the retry
                                                    // counter; other non-OK results report an error
                                                    // without counting.
                                                    int retryCount = Integer.parseInt(Property.Companion.getINSTANCE().getValue(SocialKeys.INSTANCE.getRETRY_PGS(), "0"));
                                                    // The increment stops once the count passes 255, so
                                                    // the stored value never exceeds 256. With the limit
                                                    // of 3 from updateServerFlag, the third cancel
                                                    // stores 3 and the next connect is refused by the
                                                    // gate.
                                                    if(retryCount <= 255) { retryCount++; }
                                                    Property.Companion.getINSTANCE().setValue(SocialKeys.INSTANCE.getRETRY_PGS(), String.valueOf(retryCount), Property.PropertySaveOption.SaveEmptyString);
                                                    Property.Companion.getINSTANCE().writeProperties();
                                                    callback.onCancel();
                                                }  else {
                                                    callback.onError(new ResultAPI(ResultAPI.Companion.getUNKNOWN(), ResultAPI.Code.SocialGoogleResponseFailConnect, "resultCode : " + resultCode));
                                                }

                                                // Every branch ends here, and the finish() closes
                                                // the helper activity.
                                                activity.finish();
                                            }
                                        });
                                    } else {

                                        final int errorCode = connectionResult.getErrorCode();
                                        // These three codes get a Play services error dialog that
                                        // lets the user repair the device. Any other code without
                                        // a resolution fails at once as NOT_SUPPORTED.
                                        if (errorCode == ConnectionResult.SERVICE_MISSING ||
                                                errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
                                                errorCode == ConnectionResult.SERVICE_DISABLED
                                        ) {

                                            HiveUiActivity.Companion.launchForResult(HiveActivity.INSTANCE.getRecentActivity(), null, 19001, new OnActivityLifecycle() {

                                                // Stays true until the dialog is canceled or a
                                                // result arrives. onDestroy uses it to report a
                                                // cancel only when neither happened.
                                                boolean isInProgress = true;

                                                @Override
                                                public void onCreate(Activity activity, Bundle bundle) {
                                                    super.onCreate(activity, bundle);
                                                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, activity, 19001,
                                                            new DialogInterface.OnCancelListener() {
                                                                @Override
                                                                public void onCancel(DialogInterface dialogInterface) {
                                                                    // Cleared before finishing so that onDestroy does
                                                                    // not add a cancel on top of this error.
                                                                    isInProgress = false;
                                                                    callback.onError(new ResultAPI(ResultAPI.Companion.getNOT_SUPPORTED(), ResultAPI.Code.SocialGoogleCancelConnect, connectionResult.toString()));
                                                                    activity.finish();
                                                                }
                                                            }
                                                    );

                                                    dialog.show();
                                                }

                                                @Override
                                                public void onDestroy(Activity activity) {
                                                    if (isInProgress) {
                                                        callback.onCancel();
                                                    }

                                                    super.onDestroy(activity);
                                                }

                                                @Override
                                                public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

                                                    LoggerImpl.INSTANCE.i(TAG, "GooglePlayService - errorDialog recover result :" + resultCode + "Intent data" + data);

                                                    if (requestCode != 19001) {
                                                        super.onActivityResult(activity, requestCode, resultCode, data);
                                                        return;
                                                    }

                                                    isInProgress = false;
                                                    // RESULT_OK triggers a reconnect. Any other result
                                                    // reports NOT_SUPPORTED carrying the original
                                                    // connection result text.
                                                    if (resultCode == Activity.RESULT_OK) {
                                                        try {
                                                            if (googleApiClient != null) {
                                                                if (!googleApiClient.isConnected()) {
                                                                    googleApiClient.connect(2);
                                                                }
                                                            } else {
                                                                throw new NullPointerException("googleApiClient is null");
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            callback.onError(new ResultAPI(ResultAPI.Companion.getUNKNOWN(), ResultAPI.Code.SocialGoogleResponseFailConnect, e.getMessage()));
                                                        }
                                                    } else {
                                                        callback.onError(new ResultAPI(ResultAPI.Companion.getNOT_SUPPORTED(), ResultAPI.Code.SocialGoogleResponseFailConnect, connectionResult.toString()));
                                                    }

                                                    activity.finish();
                                                }
                                            });
                                        } else {
                                            callback.onError(new ResultAPI(ResultAPI.Companion.getNOT_SUPPORTED(), ResultAPI.Code.SocialGoogleResponseFailConnect, connectionResult.toString()));
                                        }
                                    }
                                }

                            })
                            .build();

                } else {
                    // An existing client that is still connecting belongs to the attempt already
                    // running, so this call reports IN_PROGRESS and stops. An idle existing client
                    // is reused and the sign-in screen is shown again.
                    if (googleApiClient.isConnecting()) {
                        callback.onError(new ResultAPI(ResultAPI.Companion.getIN_PROGRESS(), ResultAPI.Code.SocialGoogleInProgressConnect, ""));
                        return;
                    }
                }

                // Sign-in flow: the helper activity (request code 24535) opens the Google sign-in
                // screen. The result stores the account and connects the client, and onConnected
                // then calls onSuccess.
                HiveUiActivity.Companion.launchForResult(HiveActivity.INSTANCE.getRecentActivity(), null, 24535, new OnActivityLifecycle() {

                    boolean isInProgress = true;

                    @Override
                    public void onCreate(Activity activity, Bundle bundle) {
                        super.onCreate(activity, bundle);

                        Intent intent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                        try {
                            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
                            if (intent != null) {
                                activity.startActivityForResult(intent, 24535);
                            }
                        } catch (Exception e) {
                            // The helper activity is finished here, so onDestroy still sees
                            // isInProgress true and also calls onCancel after this error.
                            callback.onError(new ResultAPI(ResultAPI.Companion.getUNKNOWN(), ResultAPI.Code.SocialGoogleResponseFailConnect, e.getMessage()));
                            activity.finish();
                        }


                    }

                    @Override
                    public void onDestroy(Activity activity) {
                        if (isInProgress) {
                            callback.onCancel();
                        }

                        super.onDestroy(activity);
                    }

                    @Override
                    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

                        if (requestCode != 24535) {
                            super.onActivityResult(activity, requestCode, resultCode, data);
                            return;
                        }

                        // Cleared first so that the finish() at the end does not report a cancel
                        // from onDestroy.
                        isInProgress = false;
                        try {
                            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

                            // Stored even when sign-in failed, in which case it is null. The
                            // client still connects, so the caller's connected branch must cope
                            // with a null account.
                            googleSignInAccount = result.getSignInAccount();
                            if (googleApiClient != null) {
                                googleApiClient.connect(2);
                            } else {
                                throw new NullPointerException("googleApiClient is null");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception here, including a missing client or an unreadable
                            // result, is reported as onError and the activity is still finished.
                            callback.onError(new ResultAPI(ResultAPI.Companion.getUNKNOWN(), ResultAPI.Code.SocialGoogleResponseFailConnect, e.getMessage()));
                        }

                        activity.finish();
                    }
                });
            }
        }, "connect");

        // updateServerFlag calls allow(3) synchronously, so the gate runs on the calling thread
        // before connect returns.
        updateServerFlag(new SocialGoogleImpl.ServerAllowCallback() {
            @Override
            public void allow(int maxRetryTime) {
                int retry = Integer.parseInt(Property.Companion.getINSTANCE().getValue(SocialKeys.INSTANCE.getRETRY_PGS(), "0"));
                // Example: a stored counter of 3 with a limit of 3 is refused. disconnect() then
                // resets the counter to 0, so the following connect call passes the gate.
                if (retry >= maxRetryTime) {
                    String msg = "Over retry " + maxRetryTime + "time";
                    callback.onError(new ResultAPI(ResultAPI.Companion.getNOT_SUPPORTED(), ResultAPI.Code.SocialGoogleResponseFailConnect, msg));
                    disconnect();
                    return;
                }

                LoggerImpl.INSTANCE.i(TAG, "PGS Login Try " + retry + " / " + maxRetryTime);
                connectThread.start();
            }

            @Override
            public void disallow(ResultAPI resultAPI) {
                callback.onError(resultAPI);
            }
        });
    }

    // endregion Google Connect
    ///////////////////////////////////////////////////////////////

    public String getPlayerId() { return null; }

    public String getPlayerName() {
        return null;
    }

    /**
     * is_authorized reflects only whether the client is connected, not whether an account is
     * stored. The result is always SUCCESS. The listener is called without a null check, so
     * callers must pass one.
     */
    public int isAuthorized( final SocialGoogle.SocialRequestListener listener) {
        JSONObject result = new JSONObject();
        try {
            if (!isConnected()) {
                result.put("is_authorized", 0);
            } else {
                result.put("is_authorized", 1);
            }

            result.put("service", SERVICE_NAME);
            result.put("type", "social/is_authorized");
            result.put("error_code", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        listener.onComplete(new ResultAPI(ResultAPI.Companion.getSUCCESS(), ResultAPI.Code.Success, ""), result.toString());
        return 0;
    }

    /**
     * False when no client has been built yet or after cancel, error or disconnect has dropped it.
     */
    public boolean isConnected() {
        if(googleApiClient == null) {
            return  false;
        }
        return googleApiClient.isConnected();
    }

    public void disconnect() {

        // Sign-out and clearing the stored account only happen while connected; otherwise the
        // account is kept.
        if (isConnected()) {
            try {
                if (googleApiClient.hasConnectedApi(Auth.GOOGLE_SIGN_IN_API)) {
                    Auth.GoogleSignInApi.signOut(googleApiClient);
                    googleSignInAccount = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            googleApiClient.disconnect();
        }
        // The client is dropped whether or not it was connected, so the next connect builds a new
        // one.
        googleApiClient = null;

        // Resets the retry counter, which also reopens the gate after too many cancels.
        Property.Companion.getINSTANCE().setValue(SocialKeys.INSTANCE.getRETRY_PGS(), String.valueOf(0), Property.PropertySaveOption.SaveEmptyString);
        Property.Companion.getINSTANCE().writeProperties();
    }

    // region Social Listener
    public interface SocialProfileGoogleListener {
        /**
         * profileGoogles is null on any failure. It holds one entry for getMyProfile and is empty
         * for getFriends.
         */
        void onProfile(ResultAPI resultAPI, ArrayList<SocialGoogle.ProfileGoogle> profileGoogles);
    }

    // endregion Social Listener

    //region Social Listener Interface for internal

    interface ServerAllowCallback {
        /**
         * Receives the retry limit that the gate compares against the persisted counter.
         */
        void allow(int maxRetryTime);
        /**
         * The connect gate forwards this result to onError unchanged.
         */
        void disallow(ResultAPI resultAPI);
    }

    interface StatusCallback {
        /**
         * Exactly one of these is expected per connect attempt. Callers drop the client on cancel
         * and on every error but IN_PROGRESS, whose client belongs to the call still connecting.
         */
        void onSuccess();
        void onCancel();
        void onError(ResultAPI resultAPI);
    }

    //endregion Social Listener Interface for internal

    //region PGS
    private void updateServerFlag(final ServerAllowCallback callback) {
        // No server request is made here; every connect attempt gets a limit of three.
        callback.allow(3);
    }

    // Handles the server's PGS usage flag; not called by updateServerFlag
    private static Unit onDeviceUsePgs(ServerAllowCallback callback, ResultAPI result, DeviceUsePgs data, Boolean usePgs, Integer maxRetryTime) {
        LoggerImpl.INSTANCE.i(TAG, "onHttpRequest deviceUsePgs");

        // The stored limit defaults to 1 when no value has been saved, and it is used only when
        // the request failed.
        int localMaxRetryTime = Integer.parseInt(Property.Companion.getINSTANCE().getValue(SocialKeys.INSTANCE.getMAX_RETRY_PGS(), "1"));
        boolean localUsePgs = Boolean.valueOf(Property.Companion.getINSTANCE().getValue(SocialKeys.INSTANCE.getENABLE_PGS()));

        // On success, the server's flag and limit are saved and the server's limit goes to allow.
        // When the flag is off, disallow carries "UsePGS Off(from Server)".
        if (result.isSuccess()) {
            Property.Companion.getINSTANCE().setValue(SocialKeys.INSTANCE.getENABLE_PGS(), String.valueOf(usePgs), Property.PropertySaveOption.SaveEmptyString);
            Property.Companion.getINSTANCE().setValue(SocialKeys.INSTANCE.getMAX_RETRY_PGS(), String.valueOf(maxRetryTime), Property.PropertySaveOption.SaveEmptyString);
            Property.Companion.getINSTANCE().writeProperties();

            String msg = null;
            if (!usePgs) {
                msg = "UsePGS Off(from Server)";
            }

            if (usePgs)
                callback.allow(maxRetryTime);
            else
                callback.disallow(new ResultAPI(ResultAPI.Companion.getNOT_SUPPORTED(), ResultAPI.Code.SocialGoogleResponseFailUpdateServerFlag, msg));

        } else if (usePgs) {
            // After a failed request, the usePgs argument still decides, but with the stored
            // limit; with nothing stored this calls allow(1).
            callback.allow(localMaxRetryTime);
        } else {
            callback.disallow(new ResultAPI(ResultAPI.Companion.getNOT_SUPPORTED(), ResultAPI.Code.SocialGoogleNetworkErrorUpdateServerFlag, "UsePGS Off(from Local)"));
        }

        return Unit.INSTANCE;
    }
    //endregion PGS
}
