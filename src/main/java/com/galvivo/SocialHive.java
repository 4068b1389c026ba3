/*
 * Declares the one callback type that SocialHiveImpl.asyncRequest answers, always from the main
 * thread.
 */
package com.galvivo;

import org.json.JSONObject;

/**
 * The game's types for requests to the Hive social server.
 */
public class SocialHive {

    public interface AsyncRequestListener {
        /**
         * result is the server's JSON, or null when no answer came.
         */
        void onComplete(ResultAPI resultAPI, JSONObject result);
    }
}
