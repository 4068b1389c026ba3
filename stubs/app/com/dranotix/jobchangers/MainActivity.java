package com.dranotix.jobchangers;

import android.app.Activity;

/**
 * Stand-in for the game engine's main activity, which is not part of this project: the app's
 * launcher, where the deeplinks return and from which the game calls the SDK. It shows nothing.
 */
public class MainActivity extends Activity {
}
