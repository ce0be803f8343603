/*
 * Copies an existing PDF, given by path, into the public Documents/portal-facturas folder through
 * MediaStore and opens a share chooser for it. sharePdfDocument validates the input and resolves
 * the file. It registers a copy using either the API 29+ pending-row path or the older direct-file
 * path, then launches the chooser. launchShareIntent stores the content Uri and clears
 * shareStopped, and handleOnStop sets that flag. sharePdfActivityResult reads both fields to
 * decide whether to resolve or reject the call that the chooser was started with.
 */
package com.elvevio.cliente.plugins;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;
import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Registra PDFs ya generados en {@link MediaStore} (Documents/portal-facturas)
 * y abre el selector de compartir.
 * <p>
 * Aquí solo se importa y comparte el fichero indicado por ruta.
 */
@CapacitorPlugin(name = "PdfShare")
public class PdfSharePlugin extends Plugin {

    private static final String MIME_PDF = "application/pdf";
    /**
     * Folder name under the public Documents directory, used by both the API 29+ relative path and
     * the older directory layout.
     */
    private static final String DOCUMENTS_SUBDIR = "portal-facturas";

    /**
     * These two packages get read grants directly, in addition to whatever the intent query
     * returns, but only when installed.
     */
    private static final String WHATSAPP_PACKAGE = "com.whatsapp";
    private static final String WHATSAPP_BUSINESS_PACKAGE = "com.whatsapp.w4b";

    /**
     * Set by handleOnStop and cleared before each chooser launch; the result callback uses it to
     * treat a CANCELED result as a completed share.
     */
    private boolean shareStopped = false;
    /**
     * Holds the Uri string of the most recently launched share, returned to JavaScript in the
     * result.
     */
    private String pendingMediaStoreUri = "";

    @PluginMethod
    public void sharePdfDocument(PluginCall call) {
        String filePathIn = call.getString("filePath");
        String displayName = call.getString("displayName", "factura.pdf");
        String dialogTitle = call.getString("dialogTitle", "Compartir PDF");

        // A null, empty or whitespace-only path is rejected before any storage work.
        if (filePathIn == null || filePathIn.trim().isEmpty()) {
            call.reject("filePath is required");
            return;
        }

        // The suffix check ignores case, so "Factura 12" becomes "Factura 12.pdf" while "X.PDF" is
        // kept unchanged.
        if (!displayName.toLowerCase().endsWith(".pdf")) {
            displayName = displayName + ".pdf";
        }

        try {
            File src = resolveSourceFile(filePathIn);
            if (src == null || !src.exists() || !src.canRead()) {
                call.reject("PDF source file not found or unreadable");
                return;
            }

            // Null here only comes from the API 29+ insert; the older path falls back to a
            // FileProvider Uri or throws.
            Uri mediaUri = registerPdfInMediaStore(src, displayName);
            if (mediaUri == null) {
                call.reject("Could not register PDF in MediaStore");
                return;
            }

            // The call is not resolved here; it stays open until sharePdfActivityResult receives
            // the chooser result.
            launchShareIntent(call, mediaUri, displayName, dialogTitle);
        } catch (Exception ex) {
            // Any IOException from copying, including the rethrow after a failed API 29+ copy,
            // ends up here as a rejection.
            call.reject("sharePdfDocument failed: " + ex.getMessage(), ex);
        }
    }

    private File resolveSourceFile(String filePathIn) {
        String p = filePathIn.trim();
        if (p.startsWith("file://")) {
            return new File(Uri.parse(p).getPath());
        }
        return new File(p);
    }

    private Uri registerPdfInMediaStore(File sourceFile, String displayName) throws IOException {
        ContentResolver resolver = getContext().getContentResolver();

        // API 29 and newer write through MediaStore relative paths; older versions write the file
        // directly and then index it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return registerPdfMediaStoreQPlus(resolver, sourceFile, displayName);
        }
        return registerPdfMediaStoreLegacy(resolver, sourceFile, displayName);
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private Uri registerPdfMediaStoreQPlus(ContentResolver resolver, File sourceFile, String displayName)
        throws IOException {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Files.FileColumns.DISPLAY_NAME, displayName);
        cv.put(MediaStore.Files.FileColumns.MIME_TYPE, MIME_PDF);
        cv.put(
            MediaStore.Files.FileColumns.RELATIVE_PATH,
            Environment.DIRECTORY_DOCUMENTS + "/" + DOCUMENTS_SUBDIR
        );
        // IS_PENDING 1 keeps the new row hidden from other apps while its bytes are still being
        // written.
        cv.put(MediaStore.Files.FileColumns.IS_PENDING, 1);

        Uri collection = MediaStore.Files.getContentUri("external_primary");
        Uri uri = resolver.insert(collection, cv);
        if (uri == null) {
            return null;
        }

        try {
            copyFileToUri(resolver, sourceFile, uri);
        } catch (IOException ex) {
            // A failed copy must not leave the pending row behind.
            resolver.delete(uri, null, null);
            throw ex;
        }

        // Clearing first makes the update change only IS_PENDING, which publishes the now-complete
        // entry.
        cv.clear();
        cv.put(MediaStore.Files.FileColumns.IS_PENDING, 0);
        resolver.update(uri, cv, null, null);

        return uri;
    }

    @SuppressWarnings("deprecation")
    private Uri registerPdfMediaStoreLegacy(ContentResolver resolver, File sourceFile, String displayName)
        throws IOException {
        File baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File targetDir = new File(baseDir, DOCUMENTS_SUBDIR);
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw new IOException("Could not create documents directory");
        }

        // The canonical-path check refuses names that escape the folder, such as "../x.pdf". The
        // appended separator stops a sibling like "portal-facturas2" from matching the prefix.
        File destFile = new File(targetDir, displayName);
        String targetDirPath = targetDir.getCanonicalPath() + File.separator;
        if (!destFile.getCanonicalPath().startsWith(targetDirPath)) {
            throw new IOException("Invalid display name");
        }
        // An existing file with the same name is overwritten, since copyFileToFile opens without
        // append.
        copyFileToFile(sourceFile, destFile);

        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Files.FileColumns.DISPLAY_NAME, displayName);
        cv.put(MediaStore.Files.FileColumns.MIME_TYPE, MIME_PDF);
        // On these versions the row points at the real file through its absolute DATA path.
        cv.put(MediaStore.Files.FileColumns.DATA, destFile.getAbsolutePath());

        Uri inserted = resolver.insert(MediaStore.Files.getContentUri("external"), cv);
        if (inserted != null) {
            return inserted;
        }

        // Returned when indexing fails, so the share still gets a content Uri.
        return FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", destFile);
    }

    /**
     * Opens the target in "w" mode; a null stream from the resolver becomes an IOException, so the
     * caller deletes the pending row.
     */
    private void copyFileToUri(ContentResolver resolver, File sourceFile, Uri uri) throws IOException {
        try (
            FileInputStream input = new FileInputStream(sourceFile);
            OutputStream output = resolver.openOutputStream(uri, "w")
        ) {
            if (output == null) {
                throw new IOException("MediaStore output stream unavailable");
            }
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8192-byte chunks until read returns -1, writing only the bytes actually
            // read in each pass.
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        }
    }

    /**
     * Same chunked copy as copyFileToUri, but to a plain file truncated on open.
     */
    private void copyFileToFile(File sourceFile, File targetFile) throws IOException {
        try (
            FileInputStream input = new FileInputStream(sourceFile);
            FileOutputStream output = new FileOutputStream(targetFile, false)
        ) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        }
    }

    private void launchShareIntent(PluginCall call, Uri mediaUri, String displayName, String dialogTitle) {
        ContentResolver resolver = getContext().getContentResolver();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setTypeAndNormalize(MIME_PDF);
        shareIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, displayName);
        // The read flag together with ClipData lets the grant carry through the chooser to
        // whichever target is picked.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setClipData(ClipData.newUri(resolver, displayName, mediaUri));
        // Explicit grants cover receivers that do not take the permission from the intent flags
        // alone.
        grantUriPermissionsToTargets(shareIntent, mediaUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Set before launch so the callback can return the Uri, and reset so a stop from an
        // earlier share is not counted.
        pendingMediaStoreUri = mediaUri.toString();
        shareStopped = false;

        Intent chooser = Intent.createChooser(shareIntent, dialogTitle);
        chooser.addCategory(Intent.CATEGORY_DEFAULT);
        // The result is routed by method name to sharePdfActivityResult with this same call.
        startActivityForResult(call, chooser, "sharePdfActivityResult");
    }

    private void grantUriPermissionsToTargets(Intent intent, Uri contentUri, int flags) {
        Context ctx = getContext();
        PackageManager pm = ctx.getPackageManager();

        // Every activity matching the ACTION_SEND PDF intent gets a read grant; entries without
        // activityInfo are skipped.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : resolveInfos) {
            if (info.activityInfo == null) {
                continue;
            }
            ctx.grantUriPermission(info.activityInfo.packageName, contentUri, flags);
        }

        grantUriPermissionToPackage(ctx, WHATSAPP_PACKAGE, contentUri, flags);
        grantUriPermissionToPackage(ctx, WHATSAPP_BUSINESS_PACKAGE, contentUri, flags);
    }

    private void grantUriPermissionToPackage(Context ctx, String packageName, Uri contentUri, int flags) {
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, so the
            // grant only runs for installed apps.
            ctx.getPackageManager().getApplicationInfo(packageName, 0);
            ctx.grantUriPermission(packageName, contentUri, flags);
        } catch (PackageManager.NameNotFoundException ignored) {
            // App no instalada
        }
    }

    @Override
    protected void handleOnStop() {
        super.handleOnStop();
        // Marks that the host activity was stopped, which happens when a share target comes to the
        // foreground.
        shareStopped = true;
    }

    @ActivityCallback
    private void sharePdfActivityResult(PluginCall call, ActivityResult result) {
        // If the user picks a target, the activity stops and the target returns CANCELED, the call
        // is still resolved. Backing out of the chooser without a stop rejects it, and any other
        // result code resolves.
        if (result.getResultCode() == Activity.RESULT_CANCELED && !shareStopped) {
            // Si la actividad llegó a detenerse, se da por compartido aunque el resultado sea CANCELED
            call.reject("Share canceled");
            return;
        }

        JSObject out = new JSObject();
        out.put("shared", true);
        // On older versions this may be a FileProvider Uri rather than a MediaStore one, when
        // indexing returned null.
        out.put("mediaStoreUri", pendingMediaStoreUri);
        call.resolve(out);
    }
}
