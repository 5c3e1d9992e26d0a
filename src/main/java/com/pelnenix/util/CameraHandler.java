/*
 * Builds an image chooser that offers the gallery picker plus, where possible, a camera capture
 * into a new file, and turns the activity result back into an image URI. openCamera asks for
 * camera and storage permissions and hands the chooser, or null on denial, to a
 * CameraIntentListener. Building the capture intent creates a temp file and stores its path in the
 * static cameraFilePath. When a result arrives without a data URI, handleActivityResult, reached
 * through handleFileChooserActivityResult or getImage, falls back to that path, so a chooser must
 * be built before its result is handled. A gallery URI in the result takes priority over the
 * capture file.
 */
package com.pelnenix.util;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraHandler {
    /**
     * Static, so only the capture file of the most recent chooser is remembered. It is cleared
     * when a returned data URI is used instead.
     */
    private static String cameraFilePath = null;

    protected static File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // getExternalFilesDir is app-specific and may return null. With a null directory,
        // File.createTempFile uses the system temp directory.
        File path = ApplicationDelegate.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES );
        if (path != null && !path.exists()) {
                // mkdir creates only the last directory level. If it fails, null is returned,
                // which createTakePictureIntent treats as having no camera option.
                if (!path.mkdir()) {
                    return null;
                }
            }

        // createTempFile inserts a random part between the prefix and ".jpg", so two captures in
        // the same second still get separate files.
        File image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            path      /* directory */
        );

        // Remember the file path for the activity result
        cameraFilePath = image.getAbsolutePath();
        return image;

    }

    public static void openCamera(@Nullable final Activity activity, @NonNull final CameraIntentListener intentListener) {
        // Only a ManagedPermissionActivity can request permissions here. For any other activity,
        // or null, the method returns without ever calling intentListener.
        if (!(activity instanceof ManagedPermissionActivity)) {
            return;
        }

        // Both permissions must be granted before the chooser is built. On denial, the delegate's
        // own handling runs first and then the listener receives null.
        final String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};

        ((ManagedPermissionActivity) activity).getPermissionManager()
                .requestPermissions(
                        34,
                        permissions,
                        new PermissionDelegate(activity, permissions) {
                            @Override
                            public void onPermissionGranted() {
                                // Builds the chooser with the application context, not the
                                // requesting activity.
                                Intent intent = CameraHandler.createFileChooserIntent(ApplicationDelegate.getContext());
                                intentListener.onIntentResolved(intent);
                            }

                            @Override
                            public void onPermissionDenied() {
                                super.onPermissionDenied();
                                intentListener.onIntentResolved(null);
                            }
                        },
                        null
                );
    }

    /**
     * Returns null when the context is null, when no activity handles image capture, or when the
     * target file cannot be created. In each of these cases the chooser offers only the picker.
     */
    protected static Intent createTakePictureIntent(Context context) {
        if (context == null) {
            return null;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        //Before opening an intent verify that it can be resolved to an activity.
        if (takePictureIntent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }

        // Continue only if the File was successfully created
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            CCLogger.error("CameraHandler", "createTakePictureIntent", "Error creating picture file", ex);
            return null;
        }
        if (photoFile != null) {
            // getUriForFile throws IllegalArgumentException if this authority, or the file's
            // directory, is not covered by the app's FileProvider configuration.
            Uri photoURI = FileProvider.getUriForFile(context,
                "com.pelnenix.apppcPbt5wqNJ.image.provider",
                photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // The ClipData carries the same URI so the read and write grant flags added next also
            // cover the EXTRA_OUTPUT target.
            takePictureIntent.setClipData(ClipData.newRawUri("", photoURI));
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return takePictureIntent;
        } else {
            CCLogger.error("CameraHandler", "createTakePictureIntent", "Unable to open camera intent because temp file not created", new Exception());
            return null;
        }

    }

    public static Intent createFileChooserIntent(Context context) {
        // Dereferences context directly, unlike createTakePictureIntent. The chooser offers the
        // image picker, with the camera as an extra initial option when a capture intent is made.
        Intent chooser = Intent.createChooser(createOpenableIntent(), context.getString(R.string.universal_choose_photo));
        Intent takePictureIntent = createTakePictureIntent(context);
        return takePictureIntent == null ? chooser : chooser
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{
                        takePictureIntent
                });

    }

    private static Intent createOpenableIntent() {
       return new Intent(Intent.ACTION_GET_CONTENT)
               .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
               .setType("image/*");
    }

    /**
     * Uses only the path component of the URI, so it expects path-style URIs such as those
     * getImage returns.
     */
    public static Bitmap openCameraFileAsBitmap(Uri path) {
        if (path != null) {
            return BitmapTransformer.getSizedBitmap(path.getPath());
        }
        return null;
    }

    private static Uri handleActivityResult(@NonNull Context context, int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }

        Uri uri = intent == null ? null : intent.getData();
        if (uri == null && cameraFilePath != null) {
            uri = Uri.parse(cameraFilePath);
            File file = new File(cameraFilePath);
            if (file.exists()) {
                uri = Uri.fromFile(file);
                // The media scan broadcast adds the new photo to the device's media index.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            }
            return uri;
        }
        // Reached when a data URI was returned, or when there was no capture path. The returned
        // URI wins and any remembered path is dropped.
        cameraFilePath = null;
        return uri;

    }

    /**
     * If an intent was started for a result, it will be delivered as an activity result in
     * {@link FragmentActivity#onActivityResult(int, int, Intent)}. Call this method to
     * handle the result of that activity, and return whether or not it was handled.
     *
     * @return True if the result was handled, false otherwise
     */
    public static boolean handleFileChooserActivityResult(FragmentActivity fragmentActivity, int requestCode, int resultCode, Intent intent, @Nullable ValueCallback<Uri[]> uploadMessage) {
        // Any non-OK result, including a cancel, answers the callback with null so the pending web
        // file request is closed, and counts as handled.
        if (resultCode != Activity.RESULT_OK) {
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
            }
            return true;
        }

        // An OK result with no waiting callback is left to the caller by returning false.
        if (uploadMessage == null) {
            return false;
        }

        Uri result = null;
        // Only request code 100 produces a URI. Any other code answers the callback with null.
        if (requestCode == 100) {
            result = handleActivityResult(fragmentActivity, resultCode, intent);
            if (result != null) {
                // Rotation is normalized in place on the file at this path, bounded by the
                // transformer's maximum size, before the URI is handed back.
                BitmapTransformer.normalizeImageRotation(result.getPath(), BitmapTransformer.MAX_WIDTH, BitmapTransformer.MAX_HEIGHT);
            }
        }

        Uri[] results = null;
        if (result != null) {
            results = new Uri[]{result};
        }

        uploadMessage.onReceiveValue(results);
        return true;
    }

    public static Uri getImage(@NonNull Context context, int resultCode, Intent data) {
        Uri intentUri;
        // The no-data case goes through the capture-file fallback, and the file scheme is then
        // stripped into a path-only URI.
        if (data == null || data.getData() == null) {
            intentUri = handleActivityResult(context, resultCode, data);
            intentUri = stripFileProtocol(intentUri);
        } else {
            cameraFilePath = null;
            // A gallery URI is resolved to a local file path, and the stale capture path is
            // cleared.
            intentUri = Uri.parse(BitmapTransformer.getPathForGalleryImage(context, data.getData()));
        }

        return intentUri;
    }

    protected static Uri stripFileProtocol(Uri uri) {
        if (uri != null && "file".equals(uri.getScheme())) {
            return new Uri.Builder().path(uri.toString().replace("file://", "")).build();
        }

        return uri;
    }

    /**
     * Called with the chooser intent once both permissions are granted, or with null after a
     * denial.
     */
    public interface CameraIntentListener {
        void onIntentResolved(@Nullable Intent intent);
    }
}
