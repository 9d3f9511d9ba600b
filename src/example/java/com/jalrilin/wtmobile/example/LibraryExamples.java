/*
 * Runs the app.util library parts under Robolectric, one test each, and prints what they give
 * back. The parts covered are a file list fragment hosted by an activity and clicked, codec lookup
 * against a shadow codec, a shadowed media track read into a sink, Basic auth headers in two
 * charsets, the native SQLite checks, and the Firebase heart-beat and upload tasks. Each test sets
 * up its shadows or files before it calls the library part.
 */
package com.jalrilin.wtmobile.example;

import android.app.Activity;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.widget.ListView;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.heartbeatinfo.DefaultHeartBeatInfo;
import com.jalrilin.wtmobile.LibraryTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import app.util.BasicAuth;
import app.util.CodecLookup;
import app.util.FileListFragment;
import app.util.HeartBeatTask;
import app.util.MediaSink;
import app.util.MediaTrackReader;
import app.util.RegistrarProvider;
import app.util.SqliteApi;
import app.util.UploadTask;

import static org.junit.Assert.assertEquals;

/**
 * How a caller uses the app.util library parts that the app itself does not call; each prints
 * what it gets. Run: mvn -B test -Dtest=LibraryExamples (SqliteApi needs x86-64 Linux).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExamples {

    /** An activity showing a folder's files and told which one the user clicks. */
    public static class Browser extends Activity implements FileListFragment.Callbacks {
        /**
         * The fragment calls this with the clicked entry; it only prints it, so the output shows
         * which file a row stands for.
         */
        @Override
        public void onFileSelected(File file) {
            System.out.println("FileListFragment: clicked " + file);
        }
    }

    @Test
    public void fileList() throws Exception {
        // setup() takes the activity through create, start and resume, so the fragment added below
        // attaches to a running activity.
        Browser browser = Robolectric.buildActivity(Browser.class).setup().get();
        File folder = new File(browser.getFilesDir(), "docs");
        // mkdirs creates docs and docs/notes together; it must run before createNewFile, which
        // fails while the folder does not exist.
        new File(folder, "notes").mkdirs();
        new File(folder, "report.pdf").createNewFile();
        FileListFragment fragment = FileListFragment.newInstance(folder.getPath());
        // commitNow attaches the fragment before the next line runs instead of on a later looper
        // pass.
        browser.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The list fills asynchronously, so each round runs the pending main-looper tasks and
        // sleeps 10 ms. It stops after at most 300 rounds (about 3 s of sleep), or sooner once the
        // adapter holds both entries.
        for (int i = 0; i < 300 && fragment.getListAdapter().getCount() < 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ListView list = fragment.getListView();
        System.out.println("FileListFragment: " + list.getAdapter().getCount() + " entries");
        // Clicks the row at position 1 with id 1 without a view; the fragment's click handling
        // decides which file reaches onFileSelected.
        list.performItemClick(null, 1, 1);
    }

    @Test
    public void codecs() {
        // The device's codecs.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)).build()).build());
        // The lookup asks for a decoder and an encoder for the same AAC format, 44100 Hz and two
        // channels, that the codec registered above declares.
        CodecLookup lookup = new CodecLookup(CodecLookup.KIND_REGULAR);
        MediaFormat aac = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        System.out.println("CodecLookup: decoder " + lookup.findDecoderName(aac) + ", encoder " + lookup.findEncoderName(aac)
                + ", " + lookup.getAllCodecInfos().length + " codecs");
    }

    @Test
    @Config(shadows = LibraryTest.DeviceExtractor.class)
    public void mediaTrack() throws Exception {
        // The track format states a max-input-size of 1024 bytes, smaller than the 3000 bytes of
        // sample data added for it.
        MediaFormat format = MediaFormat.createAudioFormat("audio/opus", 48000, 2);
        format.setInteger("max-input-size", 1024);
        // The shadow keeps the track under the data source made from "song.opus", so setDataSource
        // below must pass the same string.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("song.opus"), format, new byte[3000]);
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource("song.opus");
        // Track 0 is the only track added, and the reader is given the same index.
        extractor.selectTrack(0);
        MediaTrackReader reader = new MediaTrackReader(extractor, 0, new MediaSink() {
            @Override
            public void configureTrack(MediaSinkTrack track, MediaFormat f) {
                System.out.println("MediaTrackReader: " + track + " " + f.getString(MediaFormat.KEY_MIME));
            }

            @Override
            public void writeSample(MediaSinkTrack track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
                System.out.println("MediaTrackReader: sample of " + info.size + " bytes, flags " + info.flags);
            }
        }, MediaSink.MediaSinkTrack.AUDIO);
        // readSample runs until the reader reports it is finished; any call may print through the
        // sink above.
        while (!reader.isFinished()) {
            reader.readSample();
        }
    }

    @Test
    public void basicAuth() {
        // The password holds ä, two bytes in UTF-8 and one in ISO-8859-1, so the two printed
        // headers differ.
        System.out.println("BasicAuth: " + BasicAuth.buildBasicAuth("ana", "pässwort") + " (UTF-8), "
                + BasicAuth.buildBasicAuth("ana", "pässwort", StandardCharsets.ISO_8859_1) + " (ISO-8859-1)");
    }

    /** The check of SqliteApi over sqlite4java's native library. */
    @Test
    public void sqlite() {
        // 0 is SQLite's success code; if initialization fails, the assertion stops the test before
        // any other native call.
        assertEquals(0, SqliteApi.initialize());
        String version = SqliteApi.libversion();
        String[] parts = version.split("\\.");
        // The number packs the version as major*1000000 + minor*1000 + patch. For example "3.45.1"
        // gives 3045001, and a two-part version counts its patch as 0.
        assertEquals(SqliteApi.libversionNumber(), Integer.parseInt(parts[0]) * 1000000 + Integer.parseInt(parts[1]) * 1000
                + (parts.length > 2 ? Integer.parseInt(parts[2]) : 0));
        // A statement is complete only with its closing semicolon: "SELECT 1;" gives 1 and "SELECT
        // 1" gives 0.
        assertEquals(1, SqliteApi.isSqlComplete("SELECT 1;"));
        assertEquals(0, SqliteApi.isSqlComplete("SELECT 1"));
        System.out.println("SqliteApi: SQLite " + version + " (" + SqliteApi.sourceId() + "), threadsafe "
                + SqliteApi.threadsafe() + ", memory used " + SqliteApi.memoryUsed() + " bytes, high-water "
                + SqliteApi.memoryHighwater(0));
        // Options are read by index until the first null, which ends the list.
        for (int n = 0; SqliteApi.compileOptionGet(n) != null; n++) {
            System.out.println("SqliteApi: compiled with " + SqliteApi.compileOptionGet(n));
        }
    }

    @Test
    public void firebaseTasks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // call() runs here on the test thread; the print below shows what the two
        // SharedPreferences files hold afterwards.
        new HeartBeatTask(new DefaultHeartBeatInfo(context), "fire-iid").call();
        new UploadTask(new Uploader(context), new TransportContext("cct"), 1).execute();
        // An empty registrar; only its identity is checked, to show that get returns the very
        // instance it was given.
        ComponentRegistrar registrar = new ComponentRegistrar() { };
        System.out.println("HeartBeatTask: " + context.getSharedPreferences("FirebaseAppHeartBeat", Context.MODE_PRIVATE).getAll()
                + ", UploadTask: " + context.getSharedPreferences("datatransport_uploads", Context.MODE_PRIVATE).getAll()
                + ", RegistrarProvider gives its registrar: " + (new RegistrarProvider(registrar).get() == registrar));
    }
}
