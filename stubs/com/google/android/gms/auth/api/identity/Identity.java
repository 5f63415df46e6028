/*
 * Stand-in for the device's Google sign-in service (Google Play services' identity API), which
 * these machines lack and which is not rebuilt here. It hands out the authorization client that
 * MainActivity calls.
 */
package com.google.android.gms.auth.api.identity;

import android.content.Context;

public final class Identity {
    private Identity() {}

    public static AuthorizationClient getAuthorizationClient(Context context) {
        return new AuthorizationClient(context);
    }
}
