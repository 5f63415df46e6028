/*
 * Stand-in for the device's Google sign-in service (Google Play services' identity API), which
 * these machines lack and which is not rebuilt here: the access token to clear.
 */
package com.google.android.gms.auth.api.identity;

public final class ClearTokenRequest {
    final String token;

    private ClearTokenRequest(String token) {
        this.token = token;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String token;

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public ClearTokenRequest build() {
            return new ClearTokenRequest(token);
        }
    }
}
