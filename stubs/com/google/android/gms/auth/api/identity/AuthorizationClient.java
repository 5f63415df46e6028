/*
 * Stand-in for the device's Google sign-in service (Google Play services' identity API), which
 * these machines lack and which is not rebuilt here. It keeps each account's consented scopes in
 * the app's SharedPreferences: an account that has consented to every requested scope is granted
 * a fresh random token at once; otherwise the result's resolution is the consent screen, an
 * Activity whose Intent (ACTION_CONSENT) carries the account name and the requested scopes. The
 * screen's answer carries, under the same keys, the account and the scopes the user allowed.
 */
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public final class AuthorizationClient {
    public static final String ACTION_CONSENT = "com.google.android.gms.auth.api.identity.CONSENT";
    public static final String EXTRA_SCOPES = "scopes";
    private static final String CONSENTS = "google_authorization_consents";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long ANSWER_DELAY_MS = 100;

    private final Context context;

    AuthorizationClient(Context context) {
        this.context = context;
    }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : request.requestedScopes) scopes.add(scope.getScopeUri());
        String name = request.account == null ? null : request.account.name;
        if (name != null && consents().getStringSet(name, Collections.emptySet()).containsAll(scopes)) {
            return Tasks.forResult(grant(name, scopes));
        }
        Intent consent = new Intent(ACTION_CONSENT)
            .putExtra(AccountManager.KEY_ACCOUNT_NAME, name)
            .putStringArrayListExtra(EXTRA_SCOPES, scopes);
        PendingIntent screen = PendingIntent.getActivity(context, 0, consent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return Tasks.forResult(new AuthorizationResult(null, Collections.emptyList(), null, screen));
    }

    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        ArrayList<String> allowed = data == null ? null : data.getStringArrayListExtra(EXTRA_SCOPES);
        if (name == null || name.isEmpty() || allowed == null) {
            throw new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR, "No consent in the result"));
        }
        consents().edit().putStringSet(name, new HashSet<>(allowed)).apply();
        return grant(name, allowed);
    }

    // The service answers a moment later on the main looper, as a device's would.
    public Task<Void> clearToken(ClearTokenRequest request) {
        TaskCompletionSource<Void> cleared = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).postDelayed(() -> cleared.setResult(null), ANSWER_DELAY_MS);
        return cleared.getTask();
    }

    private SharedPreferences consents() {
        return context.getSharedPreferences(CONSENTS, Context.MODE_PRIVATE);
    }

    private static AuthorizationResult grant(String name, List<String> scopes) {
        byte[] token = new byte[24];
        RANDOM.nextBytes(token);
        return new AuthorizationResult(Base64.encodeToString(token, Base64.URL_SAFE | Base64.NO_WRAP), scopes,
            GoogleSignInAccount.fromAccount(new Account(name, "com.google")), null);
    }
}
