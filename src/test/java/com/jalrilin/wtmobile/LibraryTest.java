package com.jalrilin.wtmobile;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.PowerManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.heartbeatinfo.DefaultHeartBeatInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.util.BasicAuth;
import app.util.CodecLookup;
import app.util.ConfigurationManager;
import app.util.DatabaseConnection;
import app.util.DatabaseHelper;
import app.util.Event;
import app.util.FileListFragment;
import app.util.HeartBeatTask;
import app.util.MediaSink;
import app.util.MediaTrackReader;
import app.util.Position;
import app.util.RegistrarProvider;
import app.util.UploadTask;
import app.util.UtilManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The app.util library parts that nothing in the app calls, used as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /** A host of the file list: an activity implementing its Callbacks. */
    public static class Host extends Activity implements FileListFragment.Callbacks {
        File selected;

        @Override
        public void onFileSelected(File file) {
            selected = file;
        }
    }

    private static ListView show(Activity host, String path, int rows) throws Exception {
        FileListFragment fragment = FileListFragment.newInstance(path);
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The loader reads the folder in the background and delivers on the main looper.
        for (int i = 0; i < 300 && fragment.getListAdapter().getCount() < rows; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return fragment.getListView();
    }

    @Test
    public void fileListFragmentListsTheFolderAndReportsTheClickedFile() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        File folder = new File(host.getFilesDir(), "docs");
        new File(folder, "sub").mkdirs();
        new File(folder, "b.txt").createNewFile();
        new File(folder, "A.txt").createNewFile();

        ListView list = show(host, folder.getPath(), 3);

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        assertEquals("[sub, A.txt, b.txt]", rows.toString());
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertEquals(new File(folder, "b.txt"), host.selected);
    }

    @Test
    public void fileListFragmentShowsTheEmptyTextAndNeedsCallbacks() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        File empty = new File(host.getFilesDir(), "empty");
        empty.mkdirs();

        ListView list = show(host, empty.getPath(), 0);

        assertEquals(0, list.getAdapter().getCount());
        assertEquals(host.getString(R.string.empty_directory), ((TextView) list.getEmptyView()).getText().toString());

        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            show(plain, empty.getPath(), 0);
            fail();
        } catch (ClassCastException e) {
            assertEquals(plain + " must implement FileListFragment.Callbacks", e.getMessage());
        }
    }

    private static MediaCodecInfo codec(String name, boolean encoder, String mime) {
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(encoder)
                        .setMediaFormat(MediaFormat.createAudioFormat(mime, 44100, 2)).build())
                .build();
    }

    @Test
    public void codecLookupNamesTheDecoderAndEncoderOfAType() {
        ShadowMediaCodecList.addCodec(codec("c2.aac.encoder", true, "audio/mp4a-latm"));
        ShadowMediaCodecList.addCodec(codec("c2.opus.decoder", false, "audio/opus"));
        ShadowMediaCodecList.addCodec(codec("c2.aac.decoder", false, "audio/mp4a-latm"));
        CodecLookup lookup = new CodecLookup(CodecLookup.KIND_REGULAR);
        MediaFormat aac = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);

        assertEquals("c2.aac.decoder", lookup.findDecoderName(aac));
        assertEquals("c2.aac.encoder", lookup.findEncoderName(aac));
        assertNull(lookup.findEncoderName(MediaFormat.createAudioFormat("audio/opus", 48000, 2)));
        List<String> names = new ArrayList<>();
        for (MediaCodecInfo info : lookup.getAllCodecInfos()) {
            names.add(info.getName());
        }
        assertEquals("[c2.aac.encoder, c2.opus.decoder, c2.aac.decoder]", names.toString());
    }

    /** Robolectric's extractor as a device's: it names no track (-1) once the samples are read. */
    @Implements(MediaExtractor.class)
    public static class DeviceExtractor extends ShadowMediaExtractor {
        @Implementation
        @Override
        protected int getSampleTrackIndex() {
            return readSampleData(ByteBuffer.allocate(0), 0) < 0 ? -1 : super.getSampleTrackIndex();
        }
    }

    @Test
    @Config(shadows = DeviceExtractor.class)
    public void mediaTrackReaderCopiesItsTrackIntoTheSinkThenEndsIt() throws Exception {
        MediaFormat format = MediaFormat.createAudioFormat("audio/opus", 48000, 2);
        format.setInteger("max-input-size", 4);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("song.opus"), format, "0123456789".getBytes());
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource("song.opus");
        extractor.selectTrack(0);
        StringBuilder written = new StringBuilder();
        MediaSink sink = new MediaSink() {
            @Override
            public void configureTrack(MediaSinkTrack track, MediaFormat f) {
                written.append(track).append(' ').append(f.getString(MediaFormat.KEY_MIME));
            }

            @Override
            public void writeSample(MediaSinkTrack track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
                byte[] sample = new byte[info.size];
                ((ByteBuffer) buffer.duplicate().position(info.offset)).get(sample);
                written.append(" [").append(new String(sample))
                        .append((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 ? " EOS]" : "]");
            }
        };

        MediaTrackReader reader = new MediaTrackReader(extractor, 0, sink, MediaSink.MediaSinkTrack.AUDIO);
        while (!reader.isFinished()) {
            assertTrue(reader.readSample());
        }

        assertFalse(reader.readSample());
        assertEquals("AUDIO audio/opus [0123] [4567] [89] [ EOS]", written.toString());
    }

    @Test
    public void basicAuthEncodesUserAndPasswordInUtf8OrTheGivenCharset() {
        assertEquals("Basic YW5hOnDDpHNzd29ydA==", BasicAuth.buildBasicAuth("ana", "pässwort"));
        assertEquals("Basic YW5hOnDkc3N3b3J0", BasicAuth.buildBasicAuth("ana", "pässwort", StandardCharsets.ISO_8859_1));
    }

    @Test
    public void firebaseTasksHandTheirValuesToTheMemberTheyCall() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long before = System.currentTimeMillis();

        assertNull(new HeartBeatTask(new DefaultHeartBeatInfo(context), "fire-iid").call());
        long beat = context.getSharedPreferences("FirebaseAppHeartBeat", Context.MODE_PRIVATE).getLong("fire-iid", 0);
        assertTrue(beat >= before && beat <= System.currentTimeMillis());

        assertNull(new UploadTask(new Uploader(context), new TransportContext("cct"), 3).execute());
        assertEquals(3, context.getSharedPreferences("datatransport_uploads", Context.MODE_PRIVATE).getInt("cct", 0));

        ComponentRegistrar registrar = new ComponentRegistrar() { };
        assertSame(registrar, new RegistrarProvider(registrar).get());
    }

    @Test
    public void databaseOnExternalStorageStaysInTheAppsFolderAndBlocksTakeAllTheirRows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConfigurationManager settings = new ConfigurationManager(context);
        settings.importDefaultSettings();
        settings.setParameter("store_database_in_external_storage", "yes");
        DatabaseConnection db = new DatabaseConnection(context);
        assertTrue(settings.getParameter("device_database_path").startsWith(context.getExternalFilesDir(null).getPath() + File.separator));
        for (int i = 0; i < 3; i++) {
            Location location = new Location("gps");
            location.setLatitude(40 + i);
            assertTrue(db.savePosition(new Position(location, 50, "", 0.0, "")));
            assertTrue(db.saveEvent(new Event(new Date(), "Alert", "message " + i, "CODE")));
        }

        db.deleteFirstPositions(2);
        assertEquals(1, db.getPositionsCount());
        db.setFirstEventsBlock(2);
        assertEquals(1, db.getEventsCountByState(DatabaseHelper.State.NEW));
        assertEquals(2, db.getEventsCountByState(DatabaseHelper.State.UNCHANGED));
    }

    @Test
    public void releaseWakeLockReleasesTheLockThatAcquireWakeLockHolds() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(PowerManager.class)).setIsWakeLockLevelSupported(PowerManager.PARTIAL_WAKE_LOCK, true);
        new UtilManager(context).acquireWakeLock();
        PowerManager.WakeLock held = ShadowPowerManager.getLatestWakeLock();
        assertTrue(held.isHeld());
        new UtilManager(context).releaseWakeLock();
        assertFalse(held.isHeld());
    }
}
