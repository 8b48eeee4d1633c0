/*
 * Declares two public string constants, so callers all use one spelling of each value.
 */
package telbetec.cloudvault.Notification;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
