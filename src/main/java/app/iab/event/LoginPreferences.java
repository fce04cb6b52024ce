/*
 * Reads saved login data from a private SharedPreferences file. The file is cached after the first
 * lookup, so later context arguments are ignored.
 */
package app.iab.event;

import android.content.Context;
import android.content.SharedPreferences;

public class LoginPreferences {

    private final static String PREF_KEY = "com.galvano.platform.account.sdk.PreferenceKey";
    private static SharedPreferences preferences;

    private static SharedPreferences getPreferences(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        }
        return preferences;
    }

    public static String getLoginType(Context context) {
        // Returns null when no login type has been saved.
        return getPreferences(context).getString("loginType", null);
    }

}
