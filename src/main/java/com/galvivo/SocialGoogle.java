/*
 * Declares the callback that the Google social calls answer through, and a plain holder for
 * profile fields. The holder's fields are public and start null.
 */
package com.galvivo;

/**
 * The game's types for the Google social calls.
 */
public class SocialGoogle {

    public interface SocialRequestListener {
        /**
         * resultJson is the answer as a JSON string, or null when there is none.
         */
        void onComplete(ResultAPI resultAPI, String resultJson);
    }

    public static class ProfileGoogle {
        public String userId;
        public String email;
        public String displayName;
        public String profileImageUrl;
    }
}
