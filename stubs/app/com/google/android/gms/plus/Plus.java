// Stand-in for Google+'s Plus entry point (not served here): clearing the default account signs
// the player out of the stand-in service.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {

    public static final String API = "plus";
    public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";

    public static final class AccountApi {
        /**
         * Ignores the client and clears the one static player.
         */
        public static void clearDefaultAccount(GoogleApiClient client) {
            GoogleApiClient.signIn(null);
        }
    }
}
