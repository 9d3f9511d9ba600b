package com.jalrilin.wtmobile;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FileChooser (config.xml, loaded on first call) through Cordova's bridge; the chooser is Android's activity result. */
@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

    /** A document provider: its rows give the file's _data path, or only its display name (content in @Before). */
    public static class Picker extends ContentProvider {
        static File file;
        static boolean withData;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{withData ? "_data" : OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{withData ? file.getPath() : file.getName()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private AppHarness app;
    private File dir;

    @Before
    public void start() throws Exception {
        app = new AppHarness();
        dir = app.activity.getFilesDir();
        Robolectric.setupContentProvider(Picker.class, "picker");
        shadowOf(app.activity.getContentResolver()).registerInputStreamSupplier(Uri.parse("content://picker/doc/8"),
                () -> new java.io.ByteArrayInputStream("12345".getBytes()));
    }

    @After
    public void stop() {
        app.close();
    }

    private File file(String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private static JSONObject options(String urlFile, int maxFileSize) throws Exception {
        return new JSONObject().put("urlFile", urlFile).put("maxFileSize", maxFileSize);
    }

    /** Opens the chooser through the bridge and answers it as the user did: a Uri, or cancelled (null). */
    private AppHarness.Answer pick(JSONObject options, Uri picked) throws Exception {
        String id = app.send("FileChooser", "open", options);
        ShadowActivity.IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
        shadowOf(app.activity).receiveResult(request.intent, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                picked == null ? null : new Intent().setData(picked));
        return app.answer(id);
    }

    @Test
    public void openAsksTheChooserForTheTypeAndAnswersThePickedFile() throws Exception {
        Picker.file = file("photo.png", "png61");
        Picker.withData = true;
        String id = app.send("FileChooser", "open", options("", 1000).put("mimeType", "image/*"));

        ShadowActivity.IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        Intent getContent = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals("image/*", getContent.getType());
        assertTrue(getContent.hasCategory(Intent.CATEGORY_OPENABLE));
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker/doc/7")));

        AppHarness.Answer answer = app.answer(id);
        assertTrue(String.valueOf(answer), answer.ok);
        JSONObject result = new JSONObject(answer.value);
        assertEquals("file://" + Picker.file.getPath(), result.getString("urlFile"));
        // The digest's leading zeros are kept.
        assertEquals("00d818a1f4e605ce31dc0b653743e734", result.getString("mD5"));
        assertEquals("image/png", result.getString("mimeType"));
        assertEquals(5, result.getLong("size"));
    }

    @Test
    public void openWithUrlFileCopiesThePickedFileThereUnderANewName() throws Exception {
        File picked = file("clip.png", "png61");
        File copies = new File(dir, "copies");

        AppHarness.Answer answer = pick(options("file://" + copies.getPath(), 1000), Uri.fromFile(picked));

        assertTrue(String.valueOf(answer), answer.ok);
        String urlFile = new JSONObject(answer.value).getString("urlFile");
        File copy = new File(urlFile.substring("file://".length()));
        assertEquals(copies, copy.getParentFile());
        assertTrue(urlFile, copy.getName().endsWith(".png"));
        assertNotEquals(picked.getName(), copy.getName());
        assertEquals("png61", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        assertEquals("00d818a1f4e605ce31dc0b653743e734", new JSONObject(answer.value).getString("mD5"));

        // A name without an extension, in a folder whose name has a dot, keeps no extension.
        new File(dir, "v1.2").mkdirs();
        answer = pick(options("file://" + copies.getPath(), 1000), Uri.fromFile(file("v1.2/notes", "png61")));
        assertTrue(String.valueOf(answer), answer.ok);
        copy = new File(new JSONObject(answer.value).getString("urlFile").substring("file://".length()));
        assertEquals(copies, copy.getParentFile());
        assertFalse(copy.getName(), copy.getName().contains("."));
        assertEquals("png61", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
    }

    @Test
    public void aCancelledChooserAnswersCode3() throws Exception {
        AppHarness.Answer answer = pick(options("", 1000), null);

        assertFalse(String.valueOf(answer), answer.ok);
        assertEquals(3, new JSONObject(answer.value).getInt("code"));
    }

    @Test
    public void refreshAsksTheMediaScannerForTheFile() throws Exception {
        app.send("FileChooser", "refresh", new JSONObject().put("urlFile", "file:///sdcard/DCIM/photo.png"));

        Intent scan = shadowOf(app.activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.parse("file:///sdcard/DCIM/photo.png"), scan.getData());
    }

    @Test
    public void filesOverMaxFileSizeAnswerCode2ButVideosOnlyWithCheckSizeVideos() throws Exception {
        String copies = "file://" + new File(dir, "copies").getPath();
        for (String name : new String[]{"big.png", "big.zzq"}) {
            AppHarness.Answer answer = pick(options(copies, 4), Uri.fromFile(file(name, "12345")));
            assertFalse(name + " " + answer, answer.ok);
            JSONObject error = new JSONObject(answer.value);
            assertEquals(name + " " + answer, 2, error.getInt("code"));
            assertEquals("5", new JSONObject(error.getString("message")).getString("sizeFile"));
        }

        // A content Uri without a path: the provider's content is copied into the cache under its name.
        Picker.file = file("big.mp4", "12345");
        Picker.withData = false;
        AppHarness.Answer video = pick(options(copies, 4), Uri.parse("content://picker/doc/8"));
        assertTrue(String.valueOf(video), video.ok);
        assertEquals("video/mp4", new JSONObject(video.value).getString("mimeType"));
        assertEquals("12345", new String(Files.readAllBytes(new File(app.activity.getCacheDir(), "big.mp4").toPath()), "UTF-8"));

        AppHarness.Answer checked = pick(options(copies, 4).put("checkSizeVideos", "true"), Uri.parse("content://picker/doc/8"));
        assertEquals(String.valueOf(checked), 2, new JSONObject(checked.value).getInt("code"));
    }
}
