/*
 * Names the token-stored preference flag and the registration-complete broadcast action.
 */
package com.ralmerel.pdqute.service;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
