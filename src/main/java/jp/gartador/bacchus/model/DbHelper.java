/*
 * Runs a WebView file-chooser request from start to end. setFileChooserCallback stores the page's
 * callback and options. openFileChooser offers an image picker together with a camera capture into
 * a new file. onActivityResult passes the chosen URIs, or null, back to that callback once and
 * then drops it. cameraFile carries the pending photo between the last two calls and is either
 * handed over or deleted; requestCameraPermission can be called first to ask for camera access.
 */
package jp.gartador.bacchus.model;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import jp.gartador.bacchus.RootActivityImpl;

public class DbHelper
{
    private Uri getFileUri(Context context, File file) {
        // The authority must match the FileProvider declared for the app, or getUriForFile throws.
        return FileProvider.getUriForFile(context, "jp.gartador.bacchus.provider", file);
    }

    /**
     * Registers the photo's path with MediaStore so the callback gets a content URI for it;
     * returns the URI of the new row.
     */
    private Uri insertImageUri(Context context, String path) {
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("mime_type", "image/jpeg");
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private File createImageFile() throws IOException {
        // createTempFile adds random digits after this prefix, so two photos taken in the same
        // second still get separate files.
        String file_name = "JPEG_" + formatTimestamp();
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // The result is ignored; if the folder still does not exist, createTempFile throws
        // IOException.
        storageDir.mkdirs();
        return File.createTempFile(file_name, ".jpg", storageDir);
    }

    private boolean hasPermissions(Context context, String... permissions) {
        if (context == null || permissions == null)
            throw new IllegalArgumentException("パーミッションチェックには、Contextとチェックしたいpermissionが必要です");
        // Before Android M, permissions are granted at install time, so there is nothing to check.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        // Returns false at the first permission not granted; an empty list counts as all granted.
        for (String permission : permissions)
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    private String formatTimestamp() {
        return new SimpleDateFormat("yyMMddHHmmss").format(new Timestamp(System.currentTimeMillis()));
    }


    private ValueCallback<Uri[]> fileCallback;
    private WebChromeClient.FileChooserParams chooserParams;
    private File cameraFile;


    /**
     * Used when the result carries no URI. A pending photo means the camera wrote into the output
     * file, so that photo is sent; otherwise null is sent so the page's request still ends.
     */
    private boolean sendFileChooserResult(Context context) {
        if (cameraFile != null) {
            Uri uri = insertImageUri(context, cameraFile.getAbsolutePath());
            fileCallback.onReceiveValue(new Uri[] {uri});
            cameraFile = null;
            return true;
        } else {
            fileCallback.onReceiveValue(null);
            return false;
        }
    }
    public void clearPendingPhoto(Context context) {
        if (cameraFile != null) {
            // Deletes the unused photo file through the same provider URI it was offered under.
            context.getContentResolver().delete(getFileUri(context, cameraFile), null, null);
            cameraFile = null;
        }
    }

    public void onActivityResult(Context context, int resultCode, Intent data) {
        if (fileCallback == null) {
            return;
        } else if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    int count = clipData.getItemCount();
                    Uri[] uris = new Uri[count];
                    for (int i=0; i<count; i++) {
                        uris[i] = clipData.getItemAt(i).getUri();
                    }
                    // With several items picked, any pending photo is deleted since the picks are
                    // sent instead.
                    clearPendingPhoto(context);
                    fileCallback.onReceiveValue(uris);
                } else if (uri != null) {
                    // A camera app may hand back the output URI itself; that photo is kept.
                    if (cameraFile == null || !uri.equals(getFileUri(context, cameraFile))) clearPendingPhoto(context);
                    fileCallback.onReceiveValue(new Uri[] {uri});
                } else {
                    sendFileChooserResult(context);
                }
            } else {
                sendFileChooserResult(context);
            }
        } else {
            // On cancel the pending photo is deleted and null is sent.
            clearPendingPhoto(context);
            fileCallback.onReceiveValue(null);
        }
        // Clearing the callback gives each request exactly one answer; later results are ignored
        // until setFileChooserCallback is called again.
        fileCallback = null;
    }

    public void setFileChooserCallback(ValueCallback<Uri[]> fileCallback, WebChromeClient.FileChooserParams params) {
        this.fileCallback = fileCallback;
        this.chooserParams = params;
    }

    /**
     * Returns true when camera access is already granted. Otherwise it asks for access and returns
     * false, and the answer reaches the activity with request code 1000.
     */
    public boolean requestCameraPermission(RootActivityImpl activity) {
        String[] permissions = new String[] {Manifest.permission.CAMERA};
        if (!hasPermissions(activity, permissions)) {
            ActivityCompat.requestPermissions(
                    activity,
                    permissions,
                    1000
            );
            return false;
        }
        return true;
    }


    /**
     * Must follow setFileChooserCallback, since the accept types and mode are read from
     * chooserParams.
     */
    public void openFileChooser(RootActivityImpl activity) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                cameraFile = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If the file could not be made, the camera is still offered but without an output
            // file, so no pending photo exists when the result arrives.
            if (cameraFile != null) {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getFileUri(activity, cameraFile));
            }
        }

        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getContentIntent.setType("image/*");
        getContentIntent.putExtra(Intent.EXTRA_MIME_TYPES, chooserParams.getAcceptTypes());
        // Multiple selection is allowed only in MODE_OPEN_MULTIPLE; such picks come back as
        // ClipData, handled in onActivityResult.
        getContentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, chooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);

        Intent intent = Intent.createChooser(getContentIntent, "");
        // The camera intent is added as an extra choice even when no camera app was found.
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {cameraIntent});
        // The result returns to the activity with request code 1005.
        activity.startActivityForResult(intent, 1005);
    }
}
