/*
 * Drives MIRActivity as a user would: it opens the activity from MainActivity's button, checks the
 * toolbar and both spinners, fills the six text fields and picks an image through a fake gallery
 * provider. It then submits the form three times: to a stopped server, to a server without the
 * upload path that answers an error status, and to a fresh AdPlay server that records the
 * multipart upload. Only the last submit may finish the activity. A second test checks that
 * validation stops at the first empty field and sends nothing.
 */
package showcase.adplay.com.adplayshowcase.mir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import showcase.adplay.com.adplayshowcase.Host;
import showcase.adplay.com.adplayshowcase.MainActivity;
import showcase.adplay.com.adplayshowcase.R;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MIRActivityTest {
    /**
     * Static because Robolectric creates the Gallery instance itself in setupContentProvider, so
     * the provider can only reach the file through shared state; it must be set before the pick
     * result is delivered.
     */
    private static File screenshot;
    private Host host;
    private MIRActivity mir;

    /**
     * The gallery: one image, with its MediaStore DATA path.
     */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // One row with a single DATA column holding the temp file's path, whatever the uri,
            // projection or selection.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{screenshot.getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The same file is also served as a read-only stream for callers that open the URI
            // instead of reading its path.
            return ParcelFileDescriptor.open(screenshot, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The gallery only answers reads: insert returns no URI, and delete and update report
            // zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void openFromMainActivity() throws Exception {
        // Host comes first so its servers are listening before MainActivity's setup runs.
        host = new Host();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnMir).performClick();
        // Robolectric records started intents instead of launching them; passing this intent on
        // gives MIRActivity exactly what MainActivity put in it.
        Intent open = shadowOf(main).getNextStartedActivity();
        mir = Robolectric.buildActivity(MIRActivity.class, open).setup().get();
    }

    @After
    public void close() {
        host.close();
    }

    private EditText field(int id) {
        return mir.findViewById(id);
    }

    /**
     * Sets value 0 to value 5 into the six fields and returns the multipart names they must arrive
     * under, paired by index; etnetworkName goes as adnetworkname and etAdType as optional1.
     */
    private Map<String, String> fillForm() {
        Map<String, String> values = new LinkedHashMap<>();
        int[] ids = {R.id.etAdvertiserName, R.id.etBrandOrProduct, R.id.etKeyWords, R.id.etPublisherName, R.id.etnetworkName, R.id.etAdType};
        String[] names = {"advertisername", "brandorproduct", "keywords", "publisherName", "adnetworkname", "optional1"};
        for (int i = 0; i < ids.length; i++) {
            field(ids[i]).setText("value " + i);
            values.put(names[i], "value " + i);
        }
        return values;
    }

    @Test
    public void uploadsTheReportWithProgressAndFinishes() throws Exception {
        Toolbar toolbar = mir.findViewById(R.id.toolbar_login);
        // A color filter on the navigation icon shows that the activity tinted it.
        assertNotNull(toolbar.getNavigationIcon().getColorFilter());
        Spinner appWeb = mir.findViewById(R.id.spinnerAppWeb);
        Spinner mobileDesk = mir.findViewById(R.id.spinnerMobileOrDesk);
        assertEquals(Arrays.asList("App", "WEB"), Arrays.asList(appWeb.getAdapter().getItem(0), appWeb.getAdapter().getItem(1)));
        assertEquals(Arrays.asList("Mobile", "Desktop"), Arrays.asList(mobileDesk.getAdapter().getItem(0), mobileDesk.getAdapter().getItem(1)));

        Map<String, String> expected = fillForm();
        appWeb.setSelection(1);
        // Pumping lets the spinner's selection listener run; the other spinner stays at index 0,
        // which is why Mobile is expected.
        host.pump();
        expected.put("mobileorDesktop", "Mobile");
        expected.put("appWeb", "WEB");

        screenshot = File.createTempFile("screenshot", ".png");
        // The path is relative to the working directory; these bytes are compared with what the
        // server receives.
        byte[] image = Files.readAllBytes(new File("src/main/res/drawable/d.png").toPath());
        Files.write(screenshot.toPath(), image);
        Robolectric.setupContentProvider(Gallery.class, "test.gallery");
        mir.findViewById(R.id.rltvUploadImage).performClick();
        // The recorded start-for-result is reused below so receiveResult delivers each answer to
        // onActivityResult for that same request.
        Intent pick = shadowOf(mir).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // a pick that no provider resolves to a file is refused
        shadowOf(mir).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.none/images/1")));
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        shadowOf(mir).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.gallery/images/1")));

        // with the server down, the form stays open with its values
        host.adPlay.stop();
        mir.findViewById(R.id.btnSubmit).performClick();
        // Waits up to 15 s for a Fileupload log line naming the loopback address, which the failed
        // connection attempt to the stopped server leaves.
        assertTrue(host.waitFor(() -> ShadowLog.getLogsForTag("Fileupload").stream().anyMatch(l -> l.msg.contains("127.0.0.1")), 15000));
        assertFalse(mir.isFinishing());
        assertEquals("value 0", field(R.id.etAdvertiserName).getText().toString());

        // an error status: the form stays open too
        ShadowToast.reset();
        // The adplay.base.url property moves the upload to the rules server, whose HttpServer has
        // no mir-save context and answers 404.
        System.setProperty("adplay.base.url", host.rules.url());
        mir.findViewById(R.id.btnSubmit).performClick();
        assertTrue(host.waitFor(() -> "Upload failed!".equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertFalse(mir.isFinishing());

        // Port 0 lets the system pick a free port; url() reports the one chosen.
        StubServers.AdPlayServer server = new StubServers.AdPlayServer(0);
        System.setProperty("adplay.base.url", server.url());
        try {
            mir.findViewById(R.id.btnSubmit).performClick();
            assertTrue(host.waitFor(mir::isFinishing, 15000));
            // All eight text fields must arrive with these exact values: the six typed ones plus
            // the two spinner choices. Map equality ignores order.
            assertEquals(expected, server.fields);
            assertArrayEquals(image, server.file);
            // A progress log line of exactly 100 shows the upload reported completion.
            assertTrue(ShadowLog.getLogsForTag("Fileupload").stream().anyMatch(l -> l.msg.equals("100")));
            assertEquals("Upload finish!", ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void marksTheFirstEmptyFieldRequiredAndSendsNothing() {
        fillForm();
        field(R.id.etKeyWords).setText("");
        field(R.id.etnetworkName).setText("");
        mir.findViewById(R.id.btnSubmit).performClick();
        // The short wait gives any upload that was wrongly started time to reach the server, so
        // the null check below means something.
        host.waitFor(() -> false, 300);
        // Keywords is the first empty field in the activity's check order, so only it gets the
        // error; the network name field stays without one.
        assertEquals("required!", String.valueOf(field(R.id.etKeyWords).getError()));
        assertNull(field(R.id.etnetworkName).getError());
        assertNull(host.adPlay.fields);
        assertFalse(mir.isFinishing());
    }
}
