/*
 * Hosts the web app in a Capacitor bridge WebView and exposes the object AlviRaNative, through
 * which page script requests Google authorization with the Drive appdata scope, clears tokens,
 * shares exported files, opens links, tints the system bars and prints. A Google request flows
 * from requestGoogleAuth, through an optional account picker, to startGoogleAuthorization and
 * executeGoogleAuthorization, and may pass through a consent screen. Every path ends in
 * dispatchGoogleAuthResult. Only one request is live at a time, tracked in
 * pendingGoogleCallbackId. Exported files are written under cache/exports and shared through
 * FileProvider content URIs.
 */
package com.alvira.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Base64;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.ClearTokenRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    // Upper bound on the length of the base64 payload accepted by shareBase64Image.
    private static final int MAX_SHARE_BASE64_LEN = 12_582_912;

    // Volatile so reads from other threads see the latest value.
    private volatile boolean lastDarkMode = true;
    /**
     * Receives the account chosen in the system account picker, then continues authorization with
     * that account's email.
     */
    private ActivityResultLauncher<Intent> googleAccountPickerLauncher;
    /**
     * Receives the outcome of the Google consent screen launched from an authorization result's
     * pending intent.
     */
    private ActivityResultLauncher<IntentSenderRequest> googleAuthLauncher;
    /**
     * Id of the only request whose outcome may still reach the page; null when none is pending.
     * Every async callback compares its own id with this one and drops stale results, and
     * dispatchGoogleAuthResult resets it.
     */
    private String pendingGoogleCallbackId = null;
    /**
     * Interactive flag of the pending request, read by the account picker callback when it resumes
     * authorization.
     */
    private boolean pendingGoogleInteractive = false;
    /**
     * Email for the pending request, either passed from page script or picked by the user; the
     * consent callback reports it as the signed-in email.
     */
    private String pendingGoogleEmail = "";
    // Track the pending clear-token request so we can chain new auth attempts after it finishes.
    // Assigned on the UI thread; volatile guards visibility when read on other threads.
    private volatile Task<Void> pendingClearTokenTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activity result launchers must be registered before the activity is started.
        googleAccountPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A null or empty id means the request was already resolved or superseded, so the
                // picker result is ignored.
                String callbackId = pendingGoogleCallbackId;
                if (callbackId == null || callbackId.isEmpty()) {
                    return;
                }
                // Backing out of the picker, or getting no data, is reported as CANCELLED, which
                // also clears the pending state.
                if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                    dispatchGoogleAuthResult(callbackId, "", "", "CANCELLED");
                    return;
                }
                String accountName = result.getData().getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (accountName == null || accountName.trim().isEmpty()) {
                    dispatchGoogleAuthResult(callbackId, "", "", "CANCELLED");
                    return;
                }
                // Stored so the consent callback can still report this email if a consent screen
                // has to be shown.
                pendingGoogleEmail = accountName.trim();
                // The stored interactive flag decides whether a consent screen may be shown for
                // the picked account.
                startGoogleAuthorization(callbackId, pendingGoogleEmail, pendingGoogleInteractive);
            }
        );

        googleAuthLauncher = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            result -> {
                // Same staleness rule as the picker callback: results for a request that is no
                // longer pending are dropped.
                String callbackId = pendingGoogleCallbackId;
                if (callbackId == null || callbackId.isEmpty()) {
                    return;
                }
                if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                    dispatchGoogleAuthResult(callbackId, "", "", "CANCELLED");
                    return;
                }

                try {
                    // A result that can't be parsed from the intent throws here and is reported
                    // from the catch below with its message.
                    AuthorizationResult authorizationResult = Identity.getAuthorizationClient(this)
                        .getAuthorizationResultFromIntent(result.getData());

                    // Post-consent guard: verify the user actually granted the Drive appdata
                    // scope before reporting success to JS.
                    if (isMissingDriveScope(authorizationResult)) {
                        // The token issued without the Drive scope is cleared before the error is
                        // reported. clearTokenInternal stores that clear task, so the next
                        // authorization waits for it to finish.
                        String revokeToken = authorizationResult != null ? authorizationResult.getAccessToken() : null;
                        if (revokeToken != null && !revokeToken.isEmpty()) {
                            clearTokenInternal(revokeToken);
                        }
                        dispatchGoogleAuthResult(callbackId, "", "", "MISSING_DRIVE_SCOPE");
                        return;
                    }

                    String token = authorizationResult != null ? authorizationResult.getAccessToken() : null;
                    // The picked or passed-in email comes first; the signed-in account's email is
                    // used only when none is known.
                    String email = pendingGoogleEmail;
                    if ((email == null || email.isEmpty()) && authorizationResult != null && authorizationResult.toGoogleSignInAccount() != null) {
                        String resolved = authorizationResult.toGoogleSignInAccount().getEmail();
                        email = (resolved != null) ? resolved : "";
                    }

                    // A non-empty token is required for success, and only the success calls pass
                    // an empty error string.
                    if (token != null && !token.isEmpty()) {
                        dispatchGoogleAuthResult(callbackId, token, email == null ? "" : email, "");
                    } else {
                        dispatchGoogleAuthResult(callbackId, "", "", "Empty Google access token");
                    }
                } catch (Exception e) {
                    // Some exceptions carry no message, so the class simple name is sent instead,
                    // e.g. "NullPointerException".
                    String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                    dispatchGoogleAuthResult(callbackId, "", "", msg);
                }
            }
        );

        // Starts with the dark preset until the page calls setSystemBars or setSystemBarHex.
        applySystemBars(true);
        // Deletes files left from earlier exports each time the activity is created.
        purgeExportCacheDir();

        // The interface is added only when the bridge already has a WebView; otherwise
        // AlviRaNative does not exist for page script.
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().addJavascriptInterface(new AlviRaBridge(), "AlviRaNative");
        }

        // Back presses go to the page first. The activity finishes only when the page answers exit
        // or has no handler.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (isFinishing() || isDestroyed()) return;
                if (getBridge() == null || getBridge().getWebView() == null) {
                    finish();
                    return;
                }
                // The script returns 'exit' when window.__alviRaHandleBack is not defined, so a
                // page without a handler exits on back.
                getBridge().getWebView().evaluateJavascript(
                    "(function(){ return window.__alviRaHandleBack ? window.__alviRaHandleBack() : 'exit'; })()",
                    value -> {
                        // The callback runs later, and the activity may have started finishing in
                        // the meantime.
                        if (isFinishing() || isDestroyed()) return;
                        // evaluateJavascript passes the result in JSON form, so the string exit
                        // arrives as "\"exit\"" with its quotes. An undefined or null result also
                        // finishes the activity, while any other value, such as "true" or
                        // "\"handled\"", keeps it open.
                        if ("\"exit\"".equals(value) || value == null || "null".equals(value)) {
                            finish();
                        }
                    }
                );
            }
        });
    }

    /**
     * Deletes regular files directly inside cache/exports. Subdirectories are skipped and every
     * error is swallowed, so callers never see a failure.
     */
    private void purgeExportCacheDir() {
        try {
            File exportsDir = new File(getCacheDir(), "exports");
            if (!exportsDir.exists() || !exportsDir.isDirectory()) return;
            File[] files = exportsDir.listFiles();
            // listFiles returns null on an I/O error, so there is nothing to iterate.
            if (files == null) return;
            for (File file : files) {
                // The delete result is not checked; a file that can't be deleted stays in place.
                if (file == null || !file.isFile()) continue;
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Trims the name, replaces every character other than letters, digits, dot, underscore and
     * hyphen with '_', then strips leading dots. Example: " ../My Report.csv" trims to "../My
     * Report.csv", becomes ".._My_Report.csv", then "_My_Report.csv". A null name returns the
     * fallback.
     */
    private static String sanitizeExportFilename(String filename, String fallback) {
        if (filename == null) return fallback;
        String cleaned = filename.trim().replaceAll("[^a-zA-Z0-9._-]", "_").replaceAll("^\\.+", "");
        // A name made only of dots, such as "...", is empty after stripping and gets the fallback.
        if (cleaned.isEmpty() || ".".equals(cleaned) || "..".equals(cleaned)) return fallback;
        return cleaned;
    }

    /**
     * Creates cache/exports when it is absent and returns the file for safeName inside it. A name
     * whose canonical path resolves outside that directory is refused.
     */
    private File resolveSafeExportFile(String safeName) throws IOException {
        File exportsDir = new File(getCacheDir(), "exports");
        if (!exportsDir.exists() && !exportsDir.mkdirs()) {
            throw new IOException("Cannot create exports dir");
        }

        File outFile = new File(exportsDir, safeName);
        // The trailing separator keeps a sibling directory such as "exports2" from passing the
        // startsWith check.
        String exportsCanonical = exportsDir.getCanonicalPath() + File.separator;
        String outCanonical = outFile.getCanonicalPath();
        // SecurityException is not an IOException, but both export methods catch Exception, so
        // either one makes them return false.
        if (!outCanonical.startsWith(exportsCanonical)) {
            throw new SecurityException("Invalid export path");
        }

        return outFile;
    }

    /**
     * Applies one of two fixed bar colors. Light appearance, which draws dark bar icons, is
     * requested only when darkMode is false. Returns early while the activity is finishing.
     */
    private void applySystemBars(boolean darkMode) {
        if (isFinishing() || isDestroyed()) return;
        lastDarkMode = darkMode;
        Window window = getWindow();
        if (window == null) return;
        // Dark  → 0xFF090A0D
        // Light → 0xFFF8F9FB
        WindowCompat.setDecorFitsSystemWindows(window, true);
        int barColor = darkMode ? 0xFF090A0D : 0xFFF8F9FB;
        window.setStatusBarColor(barColor);
        window.setNavigationBarColor(barColor);
        WindowInsetsControllerCompat controllerCompat = new WindowInsetsControllerCompat(window, window.getDecorView());
        controllerCompat.setAppearanceLightStatusBars(!darkMode);
        controllerCompat.setAppearanceLightNavigationBars(!darkMode);
    }

    /**
     * Posts to the UI thread and clears the pending state only if callbackId is still the pending
     * id, so a late result for an old id leaves a newer request intact. It then calls the page
     * callback with four string arguments.
     */
    private void dispatchGoogleAuthResult(String callbackId, String accessToken, String email, String error) {
        runOnUiThread(() -> {
            if (callbackId != null && callbackId.equals(pendingGoogleCallbackId)) {
                pendingGoogleCallbackId = null;
                pendingGoogleInteractive = false;
                pendingGoogleEmail = "";
            }
            // Guard evaluateJavascript after runOnUiThread: the Activity may have been
            // finishing between the posted call and execution.
            if (isFinishing() || isDestroyed()) return;
            if (getBridge() == null || getBridge().getWebView() == null) return;
            // JSONObject.quote yields a double-quoted, escaped string literal, so quotes or
            // newlines in a token, email or message can't break the script. Example: He said "no"
            // becomes "He said \"no\"".
            String safeCallbackId = JSONObject.quote(callbackId == null ? "" : callbackId);
            String safeToken = JSONObject.quote(accessToken == null ? "" : accessToken);
            String safeEmail = JSONObject.quote(email == null ? "" : email);
            String safeError = JSONObject.quote(error == null ? "" : error);
            // The existence check makes the call do nothing when the page has not defined the
            // callback.
            String script = "window.__alviRaNativeGoogleCallback && window.__alviRaNativeGoogleCallback("
                + safeCallbackId + "," + safeToken + "," + safeEmail + "," + safeError + ");";
            getBridge().getWebView().evaluateJavascript(script, null);
        });
    }

    /**
     * Trims the token and asks the authorization client to clear it on the main thread. The
     * returned task goes into pendingClearTokenTask so the next authorization waits for it. Blank
     * tokens are ignored. If building or sending the request throws, the previous task stays in
     * place.
     */
    private void clearTokenInternal(String accessToken) {
        if (accessToken == null || accessToken.trim().isEmpty()) return;
        final String t = accessToken.trim();
        Runnable task = () -> {
            try {
                pendingClearTokenTask = Identity.getAuthorizationClient(getApplicationContext())
                    .clearToken(ClearTokenRequest.builder().setToken(t).build());
            } catch (Exception ignored) {
            }
        };
        // Called both from the UI thread and from the bridge thread through clearGoogleToken. On
        // the UI thread it runs inline, so the task is stored before the caller continues.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            runOnUiThread(task);
        }
    }

    /**
     * Returns true when the granted scopes in the authorization result do NOT include the
     * Drive appdata scope the app requires.
     */
    private static boolean isMissingDriveScope(AuthorizationResult result) {
        // A null result, or no granted scopes, counts as missing. The substring match on
        // "drive.appdata" accepts the full scope URL requested in executeGoogleAuthorization.
        if (result == null) return true;
        List<String> scopes = result.getGrantedScopes();
        if (scopes == null || scopes.isEmpty()) return true;
        for (String s : scopes) {
            if (s != null && s.contains("drive.appdata")) return false;
        }
        return true;
    }

    // Waits for a pending clear-token request before authorizing, if one is still running.
    private void startGoogleAuthorization(String callbackId, String requestedEmail, boolean interactive) {
        if (callbackId == null || callbackId.isEmpty()) {
            return;
        }
        // The volatile field is read once so the completeness check and the listener use the same
        // task.
        final Task<Void> clearTask = pendingClearTokenTask;
        if (clearTask != null && !clearTask.isComplete()) {
            // Posts back to the UI thread and checks the pending id again, because the request may
            // have been superseded or resolved while the clear ran. Authorization goes ahead
            // whether the clear succeeded or failed.
            clearTask.addOnCompleteListener(ignore -> runOnUiThread(() -> {
                if (!callbackId.equals(pendingGoogleCallbackId)) return;
                executeGoogleAuthorization(callbackId, requestedEmail, interactive);
            }));
        } else {
            // No clear is running or it already finished, so authorization starts right away.
            executeGoogleAuthorization(callbackId, requestedEmail, interactive);
        }
    }

    /**
     * Requests openid, email, profile and Drive appdata in one authorization call. The success
     * listener either reports NEEDS_REAUTH, launches consent, rejects a grant without the Drive
     * scope, or reports the token.
     */
    private void executeGoogleAuthorization(String callbackId, String requestedEmail, boolean interactive) {
        if (callbackId == null || callbackId.isEmpty()) {
            return;
        }
        List<Scope> requestedScopes = Arrays.asList(
            new Scope("openid"),
            new Scope("email"),
            new Scope("profile"),
            new Scope("https://www.googleapis.com/auth/drive.appdata")
        );

        AuthorizationRequest.Builder requestBuilder = AuthorizationRequest.builder().setRequestedScopes(requestedScopes);
        if (requestedEmail != null && !requestedEmail.trim().isEmpty()) {
            // Pre-select the account; the Drive scope is still checked via
            // isMissingDriveScope() after any successful result.
            requestBuilder.setAccount(new Account(requestedEmail.trim(), "com.google"));
        }

        Identity.getAuthorizationClient(this).authorize(requestBuilder.build())
            .addOnSuccessListener(authorizationResult -> {
                // Every listener first drops results for a callback id that is no longer pending.
                if (!callbackId.equals(pendingGoogleCallbackId)) {
                    return;
                }
                // hasResolution means the user must act on a consent screen before a token is
                // issued.
                if (authorizationResult.hasResolution()) {
                    // Non-interactive requests never show UI, so the page gets NEEDS_REAUTH
                    // instead.
                    if (!interactive) {
                        dispatchGoogleAuthResult(callbackId, "", "", "NEEDS_REAUTH");
                        return;
                    }
                    try {
                        PendingIntent pendingIntent = authorizationResult.getPendingIntent();
                        if (pendingIntent == null) {
                            dispatchGoogleAuthResult(callbackId, "", "", "Google consent intent unavailable");
                            return;
                        }
                        IntentSenderRequest intentSenderRequest = new IntentSenderRequest.Builder(pendingIntent.getIntentSender()).build();
                        // The outcome arrives in googleAuthLauncher's callback, which runs its own
                        // scope check. pendingGoogleCallbackId stays set until then.
                        googleAuthLauncher.launch(intentSenderRequest);
                    } catch (Exception e) {
                        String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                        dispatchGoogleAuthResult(callbackId, "", "", msg);
                    }
                    return;
                }

                // Silent-grant guard: reject if Drive scope is absent.
                if (isMissingDriveScope(authorizationResult)) {
                    String revokeToken = authorizationResult.getAccessToken();
                    if (revokeToken != null && !revokeToken.isEmpty()) {
                        clearTokenInternal(revokeToken);
                    }
                    dispatchGoogleAuthResult(callbackId, "", "", "MISSING_DRIVE_SCOPE");
                    return;
                }

                String token = authorizationResult.getAccessToken();
                // Same email fallback as the consent callback, starting from the email this call
                // was given.
                String email = requestedEmail == null ? "" : requestedEmail.trim();
                if (email.isEmpty() && authorizationResult.toGoogleSignInAccount() != null) {
                    String resolved = authorizationResult.toGoogleSignInAccount().getEmail();
                    email = (resolved != null) ? resolved : "";
                }
                if (token != null && !token.isEmpty()) {
                    dispatchGoogleAuthResult(callbackId, token, email, "");
                } else {
                    dispatchGoogleAuthResult(callbackId, "", "", "Empty Google access token");
                }
            })
            .addOnFailureListener(e -> {
                // Only report failure if this callbackId is still active.
                if (!callbackId.equals(pendingGoogleCallbackId)) {
                    return;
                }
                String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                dispatchGoogleAuthResult(callbackId, "", "", msg);
            });
    }

    /**
     * Registered as AlviRaNative. Its annotated methods are called by page script on a WebView
     * background thread, so work on views, intents or auth state is posted to the UI thread. A
     * true return means only that the work was queued, not that the later UI step succeeded.
     */
    private final class AlviRaBridge {
        @JavascriptInterface
        public void requestGoogleAuth(String callbackId, String requestedEmail, boolean interactive) {
            // Null arguments become empty strings. With an empty callback id,
            // startGoogleAuthorization and both launcher callbacks return without authorizing.
            final String safeCallbackId = callbackId == null ? "" : callbackId;
            final String existingEmail = requestedEmail == null ? "" : requestedEmail.trim();
            runOnUiThread(() -> {
                // Guard: if the Activity is already being destroyed, immediately resolve as failed.
                if (isFinishing() || isDestroyed()) {
                    dispatchGoogleAuthResult(safeCallbackId, "", "", "Activity finishing");
                    return;
                }
                // runOnUiThread runs at once when already on the UI thread, so the old pending
                // state is cleared before the new id is stored. Sending the same id again restarts
                // without a SUPERSEDED result.
                if (pendingGoogleCallbackId != null && !pendingGoogleCallbackId.equals(safeCallbackId)) {
                    dispatchGoogleAuthResult(pendingGoogleCallbackId, "", "", "SUPERSEDED");
                }
                pendingGoogleCallbackId = safeCallbackId;
                pendingGoogleInteractive = interactive;
                pendingGoogleEmail = existingEmail;

                // Interactive requests without an email first show the system account picker. Its
                // callback stores the chosen email and calls startGoogleAuthorization.
                if (interactive && pendingGoogleEmail.isEmpty()) {
                    try {
                        // Let the user pick one of the device's Google ("com.google") accounts.
                        Intent intent;
                        // The seven-argument overload exists from API 23; older devices use the
                        // overload with the alwaysPromptForAccount flag set to false.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            intent = AccountManager.newChooseAccountIntent(
                                null,
                                null,
                                new String[]{"com.google"},
                                null,
                                null,
                                null,
                                null
                            );
                        } else {
                            intent = AccountManager.newChooseAccountIntent(
                                null,
                                null,
                                new String[]{"com.google"},
                                false,
                                null,
                                null,
                                null,
                                null
                            );
                        }
                        googleAccountPickerLauncher.launch(intent);
                        return;
                    } catch (Exception ignored) {
                        // Fall through and authorize without a picked account.
                    }
                }

                // Reached for silent requests, for requests with a known email, or when the picker
                // could not be launched.
                startGoogleAuthorization(safeCallbackId, pendingGoogleEmail, interactive);
            });
        }

        /**
         * Lets page script detect that the native authorization path exists; the result is always
         * true.
         */
        @JavascriptInterface
        public boolean hasNativeGoogleAuth() {
            return true;
        }

        /**
         * Safe to call from the bridge thread; clearTokenInternal moves the request to the UI
         * thread.
         */
        @JavascriptInterface
        public void clearGoogleToken(String accessToken) {
            clearTokenInternal(accessToken);
        }

        /**
         * Runs the purge on the calling bridge thread; no UI is touched.
         */
        @JavascriptInterface
        public void clearExportCache() {
            purgeExportCacheDir();
        }

        /**
         * Writes the content as UTF-8 into cache/exports, replacing any file with the same name,
         * then offers it in a share chooser through the package's fileprovider authority. Returns
         * true once the file is written and the chooser is posted, and false when writing or URI
         * creation fails.
         */
        @JavascriptInterface
        public boolean exportTextFile(String filename, String mimeType, String content) {
            final String safeName = sanitizeExportFilename(filename, "nc_khata_export.txt");
            // Parameters after ';' are dropped, so "text/csv; charset=utf-8" becomes "text/csv". A
            // null or blank type becomes text/plain.
            final String safeMime = (mimeType == null || mimeType.trim().isEmpty())
                ? "text/plain"
                : mimeType.split(";")[0].trim();
            try {
                final String safeContent = (content == null) ? "" : content;
                File outFile = resolveSafeExportFile(safeName);

                try (FileOutputStream os = new FileOutputStream(outFile, false)) {
                    os.write(safeContent.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                }

                // getUriForFile throws when the file is not under a path configured for that
                // authority; the catch below then returns false.
                final Uri uri = FileProvider.getUriForFile(
                    MainActivity.this,
                    getPackageName() + ".fileprovider",
                    outFile
                );

                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    try {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType(safeMime);
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        share.putExtra(Intent.EXTRA_SUBJECT, safeName);
                        // The ClipData and the read-permission flag, set on both the share intent
                        // and the chooser, let the receiving app open the content URI.
                        share.setClipData(ClipData.newRawUri("", uri));
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(share, safeName);
                        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(chooser);
                    } catch (Exception ignored) {
                        // The method has already returned true by this point, so a failure here is
                        // reported only by the toast.
                        Toast.makeText(MainActivity.this, "Could not share exported file", Toast.LENGTH_SHORT).show();
                    }
                });
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * Decodes a base64 image, with or without a data URL prefix, into cache/exports and shares
         * it. The type is always image/png, whatever the bytes are.
         */
        @JavascriptInterface
        public boolean shareBase64Image(String filename, String base64Data) {
            // The length is checked on the encoded string, so an oversized payload returns false
            // before anything is decoded.
            if (base64Data == null || base64Data.length() > MAX_SHARE_BASE64_LEN) return false;
            final String safeName = sanitizeExportFilename(filename, "nc_khata_receipt.png");
            try {
                String base64 = base64Data;
                // Everything up to the first comma is dropped, so "data:image/png;base64,AAAA"
                // decodes only "AAAA". A string with no comma is decoded whole.
                int comma = base64.indexOf(',');
                if (comma >= 0) base64 = base64.substring(comma + 1);
                // Base64.decode throws IllegalArgumentException on malformed input, which the
                // catch turns into false.
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                File outFile = resolveSafeExportFile(safeName);
                try (FileOutputStream os = new FileOutputStream(outFile, false)) {
                    os.write(bytes);
                    os.flush();
                }
                final Uri uri = FileProvider.getUriForFile(
                    MainActivity.this,
                    getPackageName() + ".fileprovider",
                    outFile
                );
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    try {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("image/png");
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        share.putExtra(Intent.EXTRA_SUBJECT, safeName);
                        share.setClipData(ClipData.newRawUri("", uri));
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(share, safeName);
                        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(chooser);
                    } catch (Exception ignored) {
                        Toast.makeText(MainActivity.this, "Could not share image", Toast.LENGTH_SHORT).show();
                    }
                });
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }

        @JavascriptInterface
        public boolean openExternalUrl(String rawUrl) {
            if (rawUrl == null || rawUrl.trim().isEmpty()) return false;
            final String safeUrl = rawUrl.trim();
            final boolean isTel = safeUrl.startsWith("tel:");
            if (!isTel && !safeUrl.startsWith("sms:") && !safeUrl.startsWith("https://") && !safeUrl.startsWith("http://")) {
                return false;
            }
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                try {
                    Intent intent = new Intent(isTel ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, Uri.parse(safeUrl));
                    startActivity(intent);
                } catch (Exception ignored) {
                    Toast.makeText(MainActivity.this, "No compatible app found", Toast.LENGTH_SHORT).show();
                }
            });
            return true;
        }

        @JavascriptInterface
        public void setSystemBars(boolean darkMode) {
            // applySystemBars checks itself whether the activity is finishing.
            runOnUiThread(() -> applySystemBars(darkMode));
        }

        /**
         * Accepts any color string Color.parseColor understands, such as "#1A2B3C" or "#801A2B3C";
         * lightBars chooses dark bar icons. A null or unparsable color throws, and the catch falls
         * back to the light preset when lightBars is true and the dark preset otherwise.
         */
        @JavascriptInterface
        public void setSystemBarHex(String hexColor, boolean lightBars) {
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                Window window = getWindow();
                if (window == null) return;
                try {
                    WindowCompat.setDecorFitsSystemWindows(window, true);
                    int barColor = Color.parseColor(hexColor);
                    window.setStatusBarColor(barColor);
                    window.setNavigationBarColor(barColor);
                    WindowInsetsControllerCompat controllerCompat = new WindowInsetsControllerCompat(window, window.getDecorView());
                    controllerCompat.setAppearanceLightStatusBars(lightBars);
                    controllerCompat.setAppearanceLightNavigationBars(lightBars);
                } catch (Exception ignored) {
                    applySystemBars(!lightBars);
                }
            });
        }

        /**
         * Prints the WebView's current content as a job named after the trimmed title, or a
         * default name when the title is blank. Returns true as soon as the work is posted;
         * failures show only as a toast.
         */
        @JavascriptInterface
        public boolean printPage(String title) {
            final String jobName = (title == null || title.trim().isEmpty()) ? "NC Khata Statement" : title.trim();
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                try {
                    if (getBridge() == null) return;
                    WebView webView = getBridge().getWebView();
                    if (webView == null) return;

                    PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                    if (printManager == null) return;

                    PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(jobName);
                    // No attributes are preset, so the print dialog's defaults apply.
                    PrintAttributes attrs = new PrintAttributes.Builder().build();
                    printManager.print(jobName, adapter, attrs);
                } catch (Exception ignored) {
                    Toast.makeText(MainActivity.this, "Print failed", Toast.LENGTH_SHORT).show();
                }
            });
            return true;
        }
    }
}
