/*
 * Stand-in for the device's Google sign-in service (Google Play services' identity API), which
 * these machines lack and which is not rebuilt here. A result is either a grant (token, granted
 * scopes, account) or a resolution: the consent screen that the user must answer first.
 */
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.List;

public final class AuthorizationResult {
    private final String accessToken;
    private final List<String> grantedScopes;
    private final GoogleSignInAccount account;
    private final PendingIntent pendingIntent;

    AuthorizationResult(String accessToken, List<String> grantedScopes, GoogleSignInAccount account, PendingIntent pendingIntent) {
        this.accessToken = accessToken;
        this.grantedScopes = grantedScopes;
        this.account = account;
        this.pendingIntent = pendingIntent;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getGrantedScopes() {
        return grantedScopes;
    }

    public GoogleSignInAccount toGoogleSignInAccount() {
        return account;
    }

    public boolean hasResolution() {
        return pendingIntent != null;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }
}
