/*
 * Checks the Google authorization path that page script drives. Each test calls requestGoogleAuth
 * or clearGoogleToken on the page object, answers whichever screen the activity starts (account
 * picker, then consent screen), and reads the reply from the last script the WebView evaluated.
 * AuthorizationClient stores each account's consented scopes in SharedPreferences and mints a
 * random token for each grant. A later request for an account that has consented is therefore
 * answered with no screen and a new token.
 */
package com.alvira.app;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.alvira.app.LaunchTest.page;
import static com.alvira.app.LaunchTest.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.identity.AuthorizationClient;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleAuthTest {
    private static final String EMAIL = "ann@example.com";
    private static final String DRIVE = "https://www.googleapis.com/auth/drive.appdata";

    private MainActivity activity;

    @Before
    public void start() {
        activity = LaunchTest.start();
    }

    /** The arguments of the last window.__alviRaNativeGoogleCallback call: id, token, email, error. */
    private JSONArray pageCallback() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView(activity)).getLastEvaluatedJavascript();
        String call = "window.__alviRaNativeGoogleCallback(";
        assertTrue(script, script.contains(call));
        return new JSONArray("[" + script.substring(script.indexOf(call) + call.length(), script.lastIndexOf(')')) + "]");
    }

    /** Answers the account picker, the system UI that the activity started for a result. */
    private void pickAccount(String email) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertArrayEquals(new String[] {"com.google"}, picker.intent.getStringArrayExtra("allowableAccountTypes"));
        // A null email plays a dismissed picker: RESULT_CANCELED with no data, which the reply
        // then reports as CANCELLED.
        Intent answer = email == null ? null : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
        shadowOf(activity).callOnActivityResult(picker.requestCode, email == null ? RESULT_CANCELED : RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the consent screen with the requested scopes, less any that the user unticks. */
    private void consent(int resultCode, String... unticked) {
        // Idle first so the activity has started the consent screen from the authorization result.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult consentScreen = shadowOf(activity).getNextStartedActivityForResult();
        Intent screen = consentScreen.intent;
        assertEquals(AuthorizationClient.ACTION_CONSENT, screen.getAction());
        ArrayList<String> allowed = screen.getStringArrayListExtra(AuthorizationClient.EXTRA_SCOPES);
        assertTrue(allowed.contains(DRIVE));
        for (String scope : unticked) allowed.remove(scope);
        // Keeps the screen's extras, including the account name, and replaces only the scope list.
        // AuthorizationClient stores that list as the account's consent and grants a token for it.
        Intent answer = new Intent().putExtras(screen).putStringArrayListExtra(AuthorizationClient.EXTRA_SCOPES, allowed);
        shadowOf(activity).callOnActivityResult(consentScreen.requestCode, resultCode, answer);
    }

    @Test
    public void authorizesThroughPickerAndConsentThenSilently() throws Exception {
        // With an empty email, the activity opens the account picker first.
        page(activity, "requestGoogleAuth", "a1", "", true);
        pickAccount(EMAIL);
        consent(RESULT_OK);
        JSONArray first = pageCallback();
        assertEquals("a1", first.getString(0));
        assertFalse(first.getString(1).isEmpty());
        assertEquals(EMAIL, first.getString(2));
        assertEquals("", first.getString(3));

        // Consent for EMAIL is stored now, so this request, passed false, is granted with no
        // screen. Each grant draws fresh random bytes, hence a different token.
        page(activity, "requestGoogleAuth", "a2", EMAIL, false);
        JSONArray second = pageCallback();
        assertEquals("a2", second.getString(0));
        assertNotEquals(first.getString(1), second.getString(1));
        assertEquals(EMAIL, second.getString(2));
        assertEquals("", second.getString(3));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void waitsForTokenClearBeforeAuthorizing() throws Exception {
        page(activity, "requestGoogleAuth", "c1", EMAIL, true);
        consent(RESULT_OK);
        String token = pageCallback().getString(1);

        // clearToken completes only after a delay on the main looper.
        page(activity, "clearGoogleToken", token);
        page(activity, "requestGoogleAuth", "c2", EMAIL, false);
        // The last script is still c1's reply, because c2 is not answered while the clear is
        // pending.
        assertEquals("c1", pageCallback().getString(0));
        // One second covers that delay; after it, c2 is granted with a new token.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        JSONArray after = pageCallback();
        assertEquals("c2", after.getString(0));
        assertNotEquals(token, after.getString(1));
    }

    @Test
    public void reportsEachFailedRequestByName() throws Exception {
        // Passed false with no stored consent, the request fails instead of opening a screen.
        page(activity, "requestGoogleAuth", "b1", EMAIL, false);
        assertEquals("NEEDS_REAUTH", pageCallback().getString(3));

        page(activity, "requestGoogleAuth", "b2", EMAIL, true);
        consent(RESULT_CANCELED);
        // A refused consent blanks both the token and the email, even though an email was given.
        assertEquals("[\"b2\",\"\",\"\",\"CANCELLED\"]", pageCallback().toString());

        page(activity, "requestGoogleAuth", "b3", "", true);
        pickAccount(null);
        assertEquals("[\"b3\",\"\",\"\",\"CANCELLED\"]", pageCallback().toString());

        page(activity, "requestGoogleAuth", "b4", EMAIL, true);
        consent(RESULT_OK, DRIVE);
        assertEquals("MISSING_DRIVE_SCOPE", pageCallback().getString(3));

        page(activity, "requestGoogleAuth", "b5", "", true);
        // A second request while b5's picker is still open ends b5 as SUPERSEDED. b6 is still
        // waiting, so the last script is b5's reply.
        page(activity, "requestGoogleAuth", "b6", "", true);
        assertEquals("[\"b5\",\"\",\"\",\"SUPERSEDED\"]", pageCallback().toString());
    }
}
