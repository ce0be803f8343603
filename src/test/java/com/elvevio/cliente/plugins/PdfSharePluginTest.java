/*
 * Drives the PdfShare plugin's sharePdfDocument through the same JavaScript bridge the page uses,
 * then inspects what Robolectric recorded. That record includes the chooser started for a result,
 * MediaStore inserts and updates, the bytes written, and the reply evaluated back in the WebView.
 * launch() creates the activity and writes a small PDF to a temporary file before each test.
 * call() posts a message and drains the loopers, and settled() and error() parse the last reply.
 * Replies appear only after the loopers run, so idle() must follow every call or activity result.
 */
package com.elvevio.cliente.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Files.FileColumns;
import android.webkit.WebView;

import com.elvevio.cliente.MainActivity;
import com.elvevio.cliente.WebViewProviderShadow;
import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PdfSharePluginTest {

    /**
     * Only these bytes matter: what reaches MediaStore or the copied file is compared against them
     * exactly.
     */
    private static final byte[] PDF = "%PDF-1.4 factura".getBytes(StandardCharsets.US_ASCII);

    /**
     * TemporaryFolder deletes the source PDF after each test, so every test starts with a fresh
     * file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowContentResolver resolver;
    private String pdfPath;

    @Before
    public void launch() throws Exception {
        controller = WebViewProviderShadow.launchMainActivity();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        resolver = shadowOf(activity.getContentResolver());
        File pdf = folder.newFile("source.pdf");
        Files.write(pdf.toPath(), PDF);
        pdfPath = pdf.getAbsolutePath();
    }

    @Test
    public void sharesThePdfThroughMediaStoreAndSettlesAsSharedOnOk() throws Exception {
        Uri mediaUri = Uri.parse("content://media/external_primary/file/1");
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // The assertions expect the plugin's MediaStore insert to yield this URI. Registering an
        // output stream for it captures the bytes the plugin writes.
        resolver.registerOutputStream(mediaUri, stored);

        call("{filePath: '" + pdfPath + "', displayName: 'factura-001', dialogTitle: 'Enviar factura'}");

        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("Enviar factura", chooser.intent.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals(mediaUri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The plugin appends .pdf to the given displayName, and the result serves both as the
        // share subject and as the MediaStore display name.
        assertEquals("factura-001.pdf", send.getStringExtra(Intent.EXTRA_SUBJECT));

        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("factura-001.pdf", row.getAsString(FileColumns.DISPLAY_NAME));
        assertEquals("application/pdf", row.getAsString(FileColumns.MIME_TYPE));
        assertEquals("Documents/portal-facturas", row.getAsString(FileColumns.RELATIVE_PATH));
        ShadowContentResolver.UpdateStatement done = resolver.getUpdateStatements().get(0);
        assertEquals(mediaUri, done.getUri());
        // The update sets IS_PENDING back to 0 on the inserted row, after the bytes have been
        // written to it.
        assertEquals(0, (int) done.getContentValues().getAsInteger(FileColumns.IS_PENDING));
        assertArrayEquals(PDF, stored.toByteArray());

        // The chooser result arrives like any activity result, and the plugin's reply becomes
        // visible only after idle().
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        idle();
        JSONObject data = settled().getJSONObject("data");
        assertTrue(data.getBoolean("shared"));
        // On RESULT_OK the reply has shared set to true and echoes the MediaStore URI as a string.
        assertEquals(mediaUri.toString(), data.getString("mediaStoreUri"));
    }

    @Test
    public void rejectsABlankPathAndAMissingFile() throws Exception {
        // A whitespace-only path counts as missing. Both bad calls settle with an error before any
        // insert or chooser launch, as the last two asserts check.
        call("{filePath: '  '}");
        assertEquals("filePath is required", error());
        // Appending .missing gives a path to a file that does not exist.
        call("{filePath: '" + pdfPath + ".missing'}");
        assertEquals("PDF source file not found or unreadable", error());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(resolver.getInsertStatements().isEmpty());
    }

    @Test
    public void readsAFileUrlAsItsPathAndFillsInTheNames() throws Exception {
        call("{filePath: 'file://" + pdfPath + "'}");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("Compartir PDF", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("factura.pdf", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // A name that already ends in .pdf, in any case, is kept as given, so Factura.PDF stays
        // Factura.PDF rather than gaining a second suffix.
        call("{filePath: '" + pdfPath + "', displayName: 'Factura.PDF'}");
        send = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Factura.PDF", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aCanceledChooserRejectsUnlessTheAppStoppedInBetween() throws Exception {
        call("{filePath: '" + pdfPath + "'}");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancel while the activity stayed in the foreground rejects with Share canceled.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("Share canceled", error());

        call("{filePath: '" + pdfPath + "'}");
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Here the activity is cycled through stop and back before the result arrives. This makes
        // the same RESULT_CANCELED resolve with shared true instead of rejecting.
        controller.pause().stop().restart().start().resume();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(settled().getJSONObject("data").getBoolean("shared"));
    }

    @Test
    @Config(sdk = 28)
    public void beforeQCopiesIntoThePublicDocumentsFolderAndRejectsAnEscapingName() throws Exception {
        call("{filePath: '" + pdfPath + "', displayName: 'factura-002.pdf'}");
        File copy = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
            "portal-facturas/factura-002.pdf"
        );
        assertArrayEquals(PDF, Files.readAllBytes(copy.toPath()));
        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(copy.getAbsolutePath(), row.getAsString(FileColumns.DATA));
        Intent send = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // On this path the content URI names the external volume rather than external_primary.
        assertEquals(Uri.parse("content://media/external/file/1"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A name containing .. would point outside the folder. The call must fail, and no x.pdf
        // may appear in the parent Documents directory.
        call("{filePath: '" + pdfPath + "', displayName: '../x.pdf'}");
        assertEquals("sharePdfDocument failed: Invalid display name", error());
        assertFalse(new File(copy.getParentFile().getParentFile(), "x.pdf").exists());
    }

    /** Sends the page's PdfShare.sharePdfDocument call through the bridge, as the WebView does. */
    private void call(String options) throws Exception {
        // Capacitor registers its message handler on the WebView as androidBridge, and calling
        // postMessage on it mimics what page JavaScript does.
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // Every call reuses callbackId 1. Replies are read from the last evaluated script, not
        // matched by id.
        bridge.postMessage(
            new JSONObject()
                .put("type", "message")
                .put("callbackId", "1")
                .put("pluginId", "PdfShare")
                .put("methodName", "sharePdfDocument")
                .put("options", new JSONObject(options))
                .toString()
        );
        idle();
    }

    /** Runs the plugin's thread, then the main thread, until both are idle. */
    private static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        // The main looper is drained again last, because the loopers drained above may have posted
        // replies to it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last answer that the bridge sent to the page: window.Capacitor.fromNative({...}). */
    private JSONObject settled() throws Exception {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The reply is the JSON between the first '(' and the last ')' of the script. For
        // window.Capacitor.fromNative({...}) that leaves {...}.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    private String error() throws Exception {
        JSONObject reply = settled();
        // This fails the test if the last reply was a success, so every use of error() also
        // asserts that the call was rejected.
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }
}
