/*
 * Exercises the chat screen's photo flow, plus its share menu and push notices. Native graphics
 * mode lets real JPEG files be written and decoded. Media is registered under the media store
 * authority, and its static path links both halves: the app's call on the provider records where
 * the camera should write, and any query for a picked image answers with whatever path is stored.
 * A photo goes from the picker dialog through the camera or gallery result, then
 * ImageCommentActivity for a comment, then an upload whose outcome is toasted, and finally a
 * picture row in the list.
 */
package com.valdato.grow.self;

import static com.valdato.grow.self.Helpers.app;
import static com.valdato.grow.self.Helpers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.valdato.grow.self.Activity.ImageCommentActivity;
import com.valdato.grow.self.Activity.MainActivity;
import com.valdato.grow.self.Activity.SplashActivity;
import com.valdato.grow.self.Model.Message;
import com.valdato.grow.self.PushNotification.GCMBroadcastReceiver;
import com.valdato.grow.self.PushNotification.GCMIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {

    /**
     * The device's media store: it scans the file that a camera intent names, and answers a query
     * for a picked image with its file path.
     */
    public static class Media extends ContentProvider {
        /**
         * Static so the provider instance that Robolectric creates and the test methods share one
         * value; call sets it for a camera capture, and a test sets it by hand for a gallery pick.
         */
        static String path;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The camera test checks that this argument ends in Pictures/GrowFit/image.jpg, so it
            // is the file the capture writes.
            path = arg;
            Bundle scanned = new Bundle();
            // Answers as a scan would, with a content URI for row 1 under EXTRA_STREAM.
            scanned.putParcelable(Intent.EXTRA_STREAM, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build());
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI is ignored, so any picked image, such as row 7 in the gallery test, resolves
            // to the one stored path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * Insert, delete and update do nothing: insert gives null and the others report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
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

    private static MainActivity openRoom() throws Exception {
        // The user needs a kept room so the chat screen has one to post into.
        Helpers.keepRoom(Helpers.signUp("Gita"));
        // Declares a device camera, and registers Media under MediaStore.AUTHORITY so the app's
        // media-store calls reach it.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        return Robolectric.setupActivity(MainActivity.class);
    }

    private static AlertDialog openPicker(MainActivity main) {
        // The camera button opens this dialog; the tests use item 0 for the camera intent and item
        // 1 for the gallery chooser.
        main.findViewById(R.id.cameraButton).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Add Photo!", shadowOf(picker).getTitle().toString());
        return picker;
    }

    private static void writeJpeg(File file, int width, int height, int orientation) throws Exception {
        // A blank RGB image of the given size; the EXIF orientation tag is then written into the
        // same file so the app's rotation handling has a tag to read.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
    }

    /** Runs ImageCommentActivity as started for the result, types the comment and sends. */
    private static Intent comment(MainActivity main, String comment) {
        // The chat screen starts the comment screen for a result with request code 1000; the
        // result intent carries the resized file's path as the "image" extra.
        ShadowActivity.IntentForResult forComment = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1000, forComment.requestCode);
        ImageCommentActivity screen = Robolectric.buildActivity(ImageCommentActivity.class, forComment.intent).setup().get();
        ((EditText) screen.findViewById(R.id.comment)).setText(comment);
        screen.findViewById(R.id.send).performClick();
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        // The comment screen's result code and intent are delivered to the chat screen by hand.
        shadowOf(main).receiveResult(forComment.intent, shadowOf(screen).getResultCode(), result);
        return result;
    }

    private static Message waitForPictureRow(MainActivity main) {
        ListView list = main.findViewById(R.id.listView);
        // Exactly one row is expected: the posted picture.
        waitFor("the picture message", () -> list.getAdapter().getCount() == 1);
        return (Message) list.getAdapter().getItem(0);
    }

    @Test
    public void aPhotoIsResizedCommentedUploadedAndPosted() throws Exception {
        MainActivity main = openRoom();
        AlertDialog picker = openPicker(main);
        shadowOf(picker).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app's call on Media has filled the path by the time the camera intent is out.
        assertTrue(Media.path, Media.path.endsWith("Pictures/GrowFit/image.jpg"));
        writeJpeg(new File(Media.path), 1224, 1632, ExifInterface.ORIENTATION_ROTATE_90);
        // No data intent, because the picture goes to the file the capture named.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);

        Intent result = comment(main, "Breakfast");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(result.getStringExtra("image"), bounds);
        // The 1224 by 1632 capture with a quarter-turn tag comes back 816 wide and 612 high: the
        // sides swap to 1632 by 1224, and each is then halved.
        assertEquals(816, bounds.outWidth);
        assertEquals(612, bounds.outHeight);

        // The upload and the posting run in the background, so both are awaited.
        waitFor("the upload", () -> "Image uploaded".equals(ShadowToast.getTextOfLatestToast()));
        Message posted = waitForPictureRow(main);
        // The row text joins a marker, the file path and the comment with ===.
        assertEquals("<image>===" + result.getStringExtra("image") + "===Breakfast", posted.getMessage());
    }

    @Test
    public void aPickedImageTakesTheSamePathAndAFailedUploadIsToasted() throws Exception {
        MainActivity main = openRoom();
        File picked = new File(app().getCacheDir(), "picked.jpg");
        writeJpeg(picked, 300, 200, ExifInterface.ORIENTATION_NORMAL);
        // Set by hand because no capture call fills it on the gallery path.
        Media.path = picked.getPath();
        // The access token is replaced; the test then expects the upload to fail while the row
        // still appears.
        Helpers.grow().edit().putString("AccessToken", "expired").commit();

        shadowOf(openPicker(main)).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        // The picked URI's id does not matter, since Media answers every query with the stored
        // path.
        Intent choice = new Intent().setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("7").build());
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, choice);

        Intent result = comment(main, "Dinner");
        // The picked file is still turned into a non-empty image file before the upload.
        assertTrue(new File(result.getStringExtra("image")).length() > 0);
        waitFor("the failed upload", () -> "Image not uploaded.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("<image>===" + result.getStringExtra("image") + "===Dinner", waitForPictureRow(main).getMessage());
    }

    @Test
    public void cancellingThePhotoOrItsCommentIsToasted() throws Exception {
        MainActivity main = openRoom();
        // The public Pictures folder is moved aside so that a link can take its name.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File kept = new File(pictures.getPath() + ".kept");
        assertTrue(pictures.renameTo(kept));
        // A folder where nothing can be made, as on storage that can't be written.
        Files.createSymbolicLink(pictures.toPath(), Paths.get("/proc/self"));
        shadowOf(openPicker(main)).clickOnItem(0);
        // After that failure the camera is never started.
        assertEquals("Sorry! Failed to capture image", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // delete removes the link, not its target; the real folder has to be back before the next
        // capture.
        assertTrue(pictures.delete() && kept.renameTo(pictures));

        shadowOf(openPicker(main)).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        // A cancelled capture is toasted instead of opening the comment screen.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals("User cancelled image capture", ShadowToast.getTextOfLatestToast());

        shadowOf(openPicker(main)).clickOnItem(0);
        camera = shadowOf(main).getNextStartedActivityForResult();
        // Media.path still names this capture's file, so a small image is written there before the
        // OK result.
        writeJpeg(new File(Media.path), 40, 30, ExifInterface.ORIENTATION_NORMAL);
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult forComment = shadowOf(main).getNextStartedActivityForResult();
        ImageCommentActivity screen = Robolectric.buildActivity(ImageCommentActivity.class, forComment.intent).setup().get();
        // Cancel sets the comment screen's result code with no data, and that result is also
        // delivered by hand.
        screen.findViewById(R.id.cancel).performClick();
        shadowOf(main).receiveResult(forComment.intent, shadowOf(screen).getResultCode(), null);
        assertEquals("User cancelled upload", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOpensAChooserWithTheAppsText() throws Exception {
        MainActivity main = openRoom();
        // clickMenuItem returns whether the menu item was handled.
        assertTrue(shadowOf(main).clickMenuItem(R.id.share));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Checkout Grow Self"));
    }

    private static Intent push(String body) {
        // A receive intent with a sender; message_body is added only for a non-null body, so null
        // tests a push without one.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender");
        if (body != null) message.putExtra("message_body", body);
        // The receiver starts GCMIntentService, Robolectric records that start, and handleIntent
        // then runs the same intent directly.
        new GCMBroadcastReceiver().onReceive(app(), message);
        Intent started = shadowOf(app()).getNextStartedService();
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
        return started;
    }

    @Test
    public void aPushMessageShowsANoticeThatOpensTheApp() {
        NotificationManager notices = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent started = push("Your coach replied");
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // The notice is looked up under id 1000, the id the service posts it with.
        Notification notice = shadowOf(notices).getNotification(1000);
        assertEquals("Your coach replied", shadowOf(notice).getContentText().toString());
        // Tapping the notice opens the launcher.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        // After clearing, an empty body and a missing body must both post nothing.
        notices.cancelAll();
        push("");
        push(null);
        assertNull(shadowOf(notices).getNotification(1000));
    }
}
