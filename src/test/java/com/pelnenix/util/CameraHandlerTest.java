/*
 * Drives CameraHandler under Robolectric with a camera activity registered for image capture. One
 * test grants the camera and storage permissions, opens the chooser, writes a sideways 3000 by
 * 1000 photo to the capture URI, and checks that the result is rewritten upright and within
 * bounds. Others check the chooser when no camera app exists, the copy of a picked content URI
 * into the cache folder and its sized-down decode, the denial path through
 * ManagedPermissionActivity, and a cancelled result.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class CameraHandlerTest {
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};

    private ManagedPermissionActivity activity;
    private Context context;
    private Intent resolved;

    @Before
    public void setUp() throws ReflectiveOperationException {
        FileProviderPaths.forget();
        activity = Robolectric.buildActivity(ManagedPermissionActivity.class).setup().get();
        context = ApplicationDelegate.getContext();

        // Without a ResolveInfo for ACTION_IMAGE_CAPTURE the package manager finds no camera app,
        // which is the case the second test sets up by removing it.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        camera.activityInfo.applicationInfo = context.getApplicationInfo();
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    private static void writeJpeg(OutputStream out, int width, int height) throws IOException {
        // Closes the caller's stream when writing ends, through a try-with-resources on an
        // existing variable.
        try (out) {
            // A blank bitmap is enough here, since the tests check only image sizes.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Reads only the image's size, without decoding its pixels.
     */
    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    @Test
    public void grantedCameraGivesChooserAndCaptureComesBackUpright() throws IOException {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        // The callback stores the intent it is given, so with the permissions held resolved
        // becomes the chooser.
        CameraHandler.openCamera(activity, intent -> resolved = intent);

        assertEquals(Intent.ACTION_CHOOSER, resolved.getAction());
        assertEquals("Choose a photo", resolved.getStringExtra(Intent.EXTRA_TITLE).toString());
        Intent picker = resolved.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // The capture intent is offered as an extra initial intent next to the gallery picker.
        Intent capture = (Intent) resolved.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.pelnenix.apppcPbt5wqNJ.image.provider", output.getAuthority());

        // The camera app writes a sideways photo, larger than the bound, to the content URI.
        File photo = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0];
        // The test takes the first file in the app's Pictures folder as the capture file, then
        // writes the photo through the content URI the capture intent carries.
        writeJpeg(context.getContentResolver().openOutputStream(output), 3000, 1000);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // Orientation ROTATE_90 means the stored 3000 by 1000 image displays as 1000 by 3000.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        Uri[][] answer = new Uri[1][];
        // Request code 100 with RESULT_OK and no data is handled as a capture, and the callback
        // gets the capture file's file URI.
        assertTrue(CameraHandler.handleFileChooserActivityResult(activity, 100, Activity.RESULT_OK, null, uris -> answer[0] = uris));
        assertArrayEquals(new Uri[]{Uri.fromFile(photo)}, answer[0]);
        BitmapFactory.Options options = bounds(photo.getPath());
        // Upright the photo is 1000 by 3000; the scale min(1, 2048/1000, 1536/3000) = 0.512 gives
        // 512 by 1536.
        assertEquals(512, options.outWidth);
        assertEquals(1536, options.outHeight);
        // The rewritten JPEG carries no orientation tag, so it is shown as it is stored.
        assertEquals(ExifInterface.ORIENTATION_UNDEFINED,
                new ExifInterface(photo.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED));

        // A capture result carries no data, so getImage gives the capture's path from the result code.
        assertEquals(photo.getPath(), CameraHandler.getImage(context, Activity.RESULT_OK, null).getPath());
    }

    @Test
    public void withoutCameraAppChooserOffersOnlyThePicker() {
        shadowOf(context.getPackageManager()).removeResolveInfosForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
        Intent chooser = CameraHandler.createFileChooserIntent(context);
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
    }

    @Test
    public void pickedImageIsCopiedAndOpenedSizedDown() throws IOException {
        File picked = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "picked.jpg");
        writeJpeg(new FileOutputStream(picked), 3000, 1000);
        // A content URI rather than a file URI, so getImage has to copy the data instead of
        // returning a path.
        Uri content = FileProvider.getUriForFile(context, "com.pelnenix.apppcPbt5wqNJ.image.provider", picked);

        Uri local = CameraHandler.getImage(context, Activity.RESULT_OK, new Intent().setData(content));
        File copy = new File(local.getPath());
        assertTrue(copy.getPath().startsWith(context.getCacheDir().getPath()));
        // Equal lengths show the whole stream was copied.
        assertEquals(picked.length(), copy.length());

        Bitmap bitmap = CameraHandler.openCameraFileAsBitmap(local);
        // 3000 by 1000 is wider than 2048, so one halving gives sample size 2 and 1500 by 500,
        // which fits 2048 by 1536.
        assertEquals(1500, bitmap.getWidth());
        assertEquals(500, bitmap.getHeight());
    }

    @Test
    public void deniedCameraGivesNull() {
        // Set to a non-null intent, so the later assertNull proves the callback ran with null.
        resolved = new Intent();
        CameraHandler.openCamera(activity, intent -> resolved = intent);
        // With no permission granted, the handler asks for both permissions in one request.
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The answer must carry the handler's request code for the manager to find its delegate;
        // one denied result makes the whole request denied, so the default toast shows and the
        // callback gets null.
        activity.onRequestPermissionsResult(34, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertNull(resolved);
        assertEquals("Permissions denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledResultAnswersNull() {
        // Seeded with an empty array, so the null check proves the callback was called.
        Uri[][] answer = {new Uri[0]};
        assertTrue(CameraHandler.handleFileChooserActivityResult(activity, 100, Activity.RESULT_CANCELED, null, uris -> answer[0] = uris));
        assertNull(answer[0]);
    }
}
