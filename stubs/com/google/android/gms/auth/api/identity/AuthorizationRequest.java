/*
 * Stand-in for the device's Google sign-in service (Google Play services' identity API), which
 * these machines lack and which is not rebuilt here: the scopes to authorize and, optionally, the
 * account to authorize them for.
 */
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.List;

public final class AuthorizationRequest {
    final List<Scope> requestedScopes;
    final Account account;

    private AuthorizationRequest(List<Scope> requestedScopes, Account account) {
        this.requestedScopes = requestedScopes;
        this.account = account;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private List<Scope> requestedScopes = Collections.emptyList();
        private Account account;

        public Builder setRequestedScopes(List<Scope> requestedScopes) {
            this.requestedScopes = requestedScopes;
            return this;
        }

        public Builder setAccount(Account account) {
            this.account = account;
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(requestedScopes, account);
        }
    }
}
