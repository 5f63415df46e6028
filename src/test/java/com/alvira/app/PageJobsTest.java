/*
 * Exercises the page-callable methods that act outside the WebView: exporting text and images to a
 * cache folder and sharing them through a chooser, clearing that folder, opening outside links,
 * tinting the system bars, and printing. Each test starts a fresh MainActivity, calls a method
 * through LaunchTest.page, and idles the main looper so queued work runs. It then reads back what
 * the activity started, wrote or set. Shared files are read through the content resolver and so
 * pass through FileProvider, whose static path cache is emptied before each test.
 */
package com.alvira.app;

import static com.alvira.app.LaunchTest.page;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;
import android.view.Window;

import androidx.core.content.FileProvider;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageJobsTest.RecordingPrintManager.class)
public class PageJobsTest {
    /** Robolectric keeps no print jobs: this records the names of those handed to PrintManager. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static, so names from earlier tests in this class stay here until a test clears the
         * list.
         */
        static final List<String> JOBS = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            // Records the job name and returns null, so nothing is laid out or printed.
            JOBS.add(printJobName);
            return null;
        }
    }

    private MainActivity activity;
    private File exports;

    @Before
    public void start() throws Exception {
        // FileProvider keeps each authority's paths in a static cache, while Robolectric gives
        // every test a new cache folder in the same class loader.
        Field pathCache = FileProvider.class.getDeclaredField("sCache");
        pathCache.setAccessible(true);
        ((Map<?, ?>) pathCache.get(null)).clear();
        activity = LaunchTest.start();
        // The folder the export methods write into; tests read the written files straight from it.
        exports = new File(activity.getCacheDir(), "exports");
    }

    /** The intent inside the share chooser that the activity started, or null when none was. */
    private Intent sharedIntent() {
        // Idles first so any start the call queued has happened. It returns null when nothing was
        // started, which the refusal test relies on.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        if (chooser == null) return null;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Both the chooser and the inner SEND intent must carry the read grant, or the receiving
        // app could not open the content URI.
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return share;
    }

    private byte[] readShared(Intent share) throws Exception {
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared item must be a content URI under the app's FileProvider authority, not a file
        // path.
        assertEquals("content", uri.getScheme());
        assertEquals("com.alvira.app.fileprovider", uri.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void exportsTextFileAndSharesIt() throws Exception {
        // The name's leading space, dots and slash and its inner space do not survive: " ../My
        // Report.csv" is written inside exports as _My_Report.csv, not above it. The charset
        // parameter is dropped from the shared type, and the non-ASCII text round-trips as UTF-8.
        assertEquals(true, page(activity, "exportTextFile", " ../My Report.csv", "text/csv; charset=utf-8", "name,amount\nŞahin,₹10\n"));
        File written = new File(exports, "_My_Report.csv");
        assertEquals("name,amount\nŞahin,₹10\n", new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8));
        Intent share = sharedIntent();
        assertEquals("text/csv", share.getType());
        assertEquals("_My_Report.csv", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("name,amount\nŞahin,₹10\n", new String(readShared(share), StandardCharsets.UTF_8));
    }

    @Test
    public void exportFallsBackToDefaultNameAndType() throws Exception {
        // Blank, dots-only and null names all fall back to nc_khata_export.txt, and a blank type
        // falls back to text/plain. The call still reports true.
        for (String name : new String[] {"   ", "...", null}) {
            assertEquals(true, page(activity, "exportTextFile", name, " ", "x"));
            Intent share = sharedIntent();
            assertEquals("nc_khata_export.txt", share.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("text/plain", share.getType());
        }
    }

    @Test
    public void sharesBase64Image() throws Exception {
        // Bytes that are not valid UTF-8, including a zero, show that the image is written and
        // shared as raw binary.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3};
        String data = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP);
        assertEquals(true, page(activity, "shareBase64Image", "receipt.png", data));
        assertArrayEquals(png, Files.readAllBytes(new File(exports, "receipt.png").toPath()));
        Intent share = sharedIntent();
        assertEquals("image/png", share.getType());
        assertArrayEquals(png, readShared(share));
    }

    @Test
    public void refusesMissingMalformedOrOversizedImage() throws Exception {
        String oversized = "A".repeat(12_582_913);
        // Null data, a payload that does not decode, and the oversized string are each refused
        // with false, and no chooser is started.
        for (String data : new String[] {null, "data:image/png;base64,abcde", oversized}) {
            assertEquals(false, page(activity, "shareBase64Image", "receipt.png", data));
            assertNull(sharedIntent());
        }
    }

    @Test
    public void clearsExportCacheButKeepsFolders() throws Exception {
        assertTrue(new File(exports, "folder").mkdirs());
        File old = new File(exports, "old.csv");
        assertTrue(old.createNewFile());
        // The page-callable form of the launch-time cleanup: files go, folders stay.
        page(activity, "clearExportCache");
        assertFalse(old.exists());
        assertTrue(new File(exports, "folder").isDirectory());
    }

    @Test
    public void opensDialerForTelAndViewerForWebAndSms() throws Exception {
        // tel: links open the dialer, while web and sms links open a viewer. Surrounding spaces
        // are trimmed before parsing, as the data check against c[0].trim() shows.
        String[][] cases = {
            {"tel:+911234", Intent.ACTION_DIAL},
            {" https://example.com/a ", Intent.ACTION_VIEW},
            {"http://example.com", Intent.ACTION_VIEW},
            {"sms:+911234", Intent.ACTION_VIEW},
        };
        for (String[] c : cases) {
            assertEquals(true, page(activity, "openExternalUrl", c[0]));
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(c[1], started.getAction());
            assertEquals(Uri.parse(c[0].trim()), started.getData());
        }
    }

    @Test
    public void refusesOtherLinksAndToastsWhenNoAppTakesOne() throws Exception {
        // javascript:, blank and null links are refused and start nothing.
        for (String url : new String[] {"javascript:alert(1)", "  ", null}) {
            assertEquals(false, page(activity, "openExternalUrl", url));
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // From here on, startActivity throws when no activity resolves the intent. The call still
        // returns true, and the activity shows a toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(true, page(activity, "openExternalUrl", "https://example.com"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No compatible app found", ShadowToast.getTextOfLatestToast());
    }

    private void assertBars(int color, boolean lightIcons) {
        Window window = activity.getWindow();
        assertEquals(color, window.getStatusBarColor());
        assertEquals(color, window.getNavigationBarColor());
        // lightIcons is compared with isAppearanceLightStatusBars and
        // isAppearanceLightNavigationBars, which are true when the bars are set up for a light
        // background.
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
        assertEquals(lightIcons, controller.isAppearanceLightStatusBars());
        assertEquals(lightIcons, controller.isAppearanceLightNavigationBars());
    }

    @Test
    public void tintsSystemBarsWithPresetsOrGivenColour() throws Exception {
        // The two methods' booleans run opposite ways. setSystemBars(false) gives the light preset
        // and true the dark one, while for setSystemBarHex true means the light appearance.
        page(activity, "setSystemBars", false);
        assertBars(0xFFF8F9FB, true);
        page(activity, "setSystemBars", true);
        assertBars(0xFF090A0D, false);
        // A parsed colour keeps its alpha byte: #801A2B3C becomes 0x801A2B3C.
        page(activity, "setSystemBarHex", "#801A2B3C", true);
        assertBars(0x801A2B3C, true);
        // An unparseable or null colour falls back to the preset that matches the boolean: true
        // gives the light one, false the dark one.
        page(activity, "setSystemBarHex", "not a colour", true);
        assertBars(0xFFF8F9FB, true);
        page(activity, "setSystemBarHex", null, false);
        assertBars(0xFF090A0D, false);
    }

    @Test
    public void printsPageUnderTitleOrDefaultName() throws Exception {
        // JOBS outlives earlier tests, so it is emptied first.
        RecordingPrintManager.JOBS.clear();
        // The title is trimmed; a blank one falls back to the default job name.
        assertEquals(true, page(activity, "printPage", "  March statement "));
        assertEquals(true, page(activity, "printPage", " "));
        // The names are checked only after idling, so any print calls the activity queued have
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("March statement", "NC Khata Statement"), RecordingPrintManager.JOBS);
    }
}
