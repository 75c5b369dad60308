/*
 * These tests drive AudioCacheService under Robolectric, with the test acting as the Android host
 * and a local StationServer serving the files. send() hands a command intent to the one service
 * controller built in setUp. That controller is reused, so the cache map carries over between
 * sends within a test. runStartedService() then takes a worker start the service recorded, runs it
 * synchronously and idles the main looper so its broadcasts land on the shadow application, where
 * lastBroadcast reads them. The ringtone service, NetworkUtils' content-type check,
 * FileDownloader's no-overwrite path and an AudioCacheMap Parcel round trip are checked alongside.
 */
package com.mivorio.dev265723.app277530;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Services started and broadcasts sent by the code under test are recorded on this
     * application's shadow, which the helpers below read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StationServer server;
    /**
     * Created once per test and reused by every send(), so state such as the cache map and cancel
     * requests persists across calls within a test.
     */
    private ServiceController<AudioCacheService> cache;

    @Before
    public void setUp() throws IOException
    {
        // Storage is marked mounted before the service is created, so the service already sees
        // mounted storage when its create step runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = StationServer.start(0);
        cache = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() throws IOException
    {
        // Each test gets its own server, so URLs must be rebuilt from url() after setUp rather
        // than kept between tests.
        server.stop();
    }

    private String url(String path)
    {
        // The port comes from the running server, which changes per test, so every URI a test uses
        // is built through here.
        return "http://localhost:" + server.port(1) + path;
    }

    /** What a screen's download or delete handler sends. */
    private void send(String action, String uri)
    {
        Intent intent = new Intent(action, null, app, AudioCacheService.class);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        // Autoplay is always sent as true, so the first test can check that the flag is carried
        // into the DOWNLOADED broadcast.
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
        // Robolectric only records the worker service this command starts; nothing runs it until
        // runStartedService() picks it up.
        cache.withIntent(intent).startCommand(0, 1);
    }

    /** The host's part: hands the service started last its intent, then delivers the broadcasts. */
    private void runStartedService()
    {
        // getNextStartedService removes and returns the oldest recorded start. With a save and a
        // load both queued, the first call runs the save and the second the load. With nothing
        // queued the intent is null and the next line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        String name = intent.getComponent().getClassName();
        if (name.equals(FileDownloader.class.getName()))
        {
            // onHandleIntent is called directly, so the whole job finishes on the test thread
            // before this returns.
            Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        }
        else if (name.equals(AudioCacheSaver.class.getName()))
        {
            Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        }
        else
        {
            // Any component other than the downloader or the saver is taken to be the loader.
            Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        }
        // Idling delivers broadcasts and handler posts queued during the job, so service state and
        // the broadcast list are current when this returns.
        shadowOf(getMainLooper()).idle();
    }

    private Intent lastBroadcast(String action)
    {
        // Each match overwrites the last, so the latest broadcast with the action wins. The result
        // is null when none was sent.
        Intent found = null;
        // The shadow keeps every broadcast sent during the test. Reading them does not consume
        // them, so older results stay visible.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
        {
            if (action.equals(intent.getAction()))
            {
                found = intent;
            }
        }
        return found;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // This polls at most 200 times, 50 ms apart (about 10 s), idling the main looper each
        // round so results posted from worker threads arrive.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        // The final check fails the test if the condition never held within the polling window.
        assertTrue(condition.getAsBoolean());
    }

    private String download(String uri)
    {
        send(AudioCacheService.ACTION_DOWNLOAD, uri);
        runStartedService();
        // This is the path the service chose for the URI when it queued the download.
        return cache.get().getFilePath(uri);
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheFolderAndASecondOneAnswersAlreadyInCache() throws Exception
    {
        String uri = url("/track.wav");
        String path = download(uri);

        assertTrue(path.startsWith(cache.get().getPath()));
        // Bytes fetched straight from the server must equal the bytes written to the cached file.
        assertArrayEquals(new URL(uri).openStream().readAllBytes(), Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheState.DOWNLOADED, cache.get().getStatus(uri));
        assertTrue(cache.get().getItem(uri).isCached());
        Intent downloaded = lastBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
        assertEquals(uri, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertTrue(downloaded.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));

        // A second download of a cached URI starts no worker, so the queue stays empty. The
        // service answers ALREADY_IN_CACHE with the existing path instead.
        send(AudioCacheService.ACTION_DOWNLOAD, uri);
        assertNull(shadowOf(app).getNextStartedService());
        Intent already = lastBroadcast(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        assertEquals(path, already.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void deleteRemovesTheFileAndUncachesTheItem() throws Exception
    {
        String uri = url("/track.wav");
        String path = download(uri);

        send(AudioCacheService.ACTION_DELETE, uri);
        // Delete runs without a worker start that this test hands over, so the test polls for
        // DELETED rather than calling runStartedService().
        waitFor(() -> lastBroadcast(AudioCacheService.BROADCAST_DELETED) != null);

        assertFalse(new File(path).exists());
        assertFalse(cache.get().getItem(uri).isCached());
        assertEquals(uri, lastBroadcast(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void cancelDuringADownloadLeavesNoPartialFile() throws Exception
    {
        String uri = url("/recording.wav");
        send(AudioCacheService.ACTION_DOWNLOAD, uri);
        Intent fetch = shadowOf(app).getNextStartedService();
        // The downloader is started through startCommand rather than onHandleIntent, so the fetch
        // runs apart from the test thread. The test can then poll it and cancel mid-transfer.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, fetch).create().startCommand(0, 1);
        File file = new File(cache.get().getFilePath(uri));
        // The cancel is sent only once bytes have reached the file and the status is DOWNLOADING,
        // so it truly interrupts a transfer in progress.
        waitFor(() -> file.length() > 0 && cache.get().getStatus(uri) == CacheState.DOWNLOADING);

        cache.get().cancelDownload(uri);
        // cancelDownload does not stop the transfer itself; it starts a CANCEL intent to
        // FileDownloader, checked here and then delivered to the same downloader as start 2.
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), cancel.getComponent().getClassName());
        downloader.withIntent(cancel).startCommand(0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        // As on a device, where the stop comes later: the worker ends the download and takes the queued CANCEL first.
        for (Looper looper : ShadowLooper.getAllLoopers())
        {
            shadowOf(looper).idle();
        }
        downloader.destroy();
        // The partial file must be removed once the downloader has ended.
        waitFor(() -> !file.exists());

        // The CANCELLED status reaches the cache through the main looper, so it is idled before
        // the checks.
        shadowOf(getMainLooper()).idle();
        assertEquals(CacheState.CANCELLED, cache.get().getStatus(uri));
        assertFalse(cache.get().getItem(uri).isCached());
    }

    @Test
    public void aReplyThatIsNotAudioOrAMissingPathIsAnErrorAndLeavesNoFile()
    {
        // Both an HTML reply and a missing path are run through one service. The URI is used as
        // the assertion message so a failure shows which case broke.
        for (String uri : Arrays.asList(url("/page.html"), url("/missing.wav")))
        {
            String path = download(uri);

            assertEquals(uri, CacheState.ERROR, cache.get().getStatus(uri));
            assertFalse(uri, new File(path).exists());
            assertFalse(uri, cache.get().getItem(uri).isCached());
        }
        // Across both cases at least one ERROR was broadcast and no DOWNLOADED ever was.
        assertNotNull(lastBroadcast(AudioCacheService.BROADCAST_ERROR));
        assertNull(lastBroadcast(AudioCacheService.BROADCAST_DOWNLOADED));
    }

    @Test
    public void theCacheMapIsSavedAndLoadedBackAndAFirstRunLoadsAnEmptyOne()
    {
        String uri = url("/track.wav");
        AudioCacheService service = cache.get();
        // The first request queues only a load; with no file yet, it loads an empty map and
        // broadcasts LOADED.
        service.requestCache("Radio38096_cache.dat");
        runStartedService();
        assertNotNull(lastBroadcast(AudioCacheService.BROADCAST_LOADED));
        assertFalse(service.contains(uri));

        service.setPath(uri, "/sdcard/track.wav");
        service.setCached(uri, true);
        service.setProgressAndStatus(uri, 1500, CacheState.PAUSED);
        // Switching to a different file queues a save of the current one followed by a load of the
        // new one, which empties the map because that file does not exist yet.
        service.requestCache("Radio38099_cache.dat");
        runStartedService(); // saves Radio38096_cache.dat
        runStartedService(); // loads Radio38099_cache.dat, which isn't there yet
        assertFalse(service.contains(uri));

        // Switching back saves the second file and then reloads the first, restoring path, cached
        // flag, progress 1500 and PAUSED.
        service.requestCache("Radio38096_cache.dat");
        runStartedService();
        runStartedService();
        assertEquals("/sdcard/track.wav", service.getFilePath(uri));
        assertTrue(service.getItem(uri).isCached());
        assertEquals(1500, service.getItem(uri).progress);
        assertEquals(CacheState.PAUSED, service.getStatus(uri));
    }

    @Test
    public void setRingtoneServiceMakesTheTrackTheDefaultSoundOfItsType() throws Exception
    {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("jingle.wav", "Jingle", "", SourceType.ASSET));
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Radio38098");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        // onHandleIntent runs synchronously, so the ringtone is already set when the checks below
        // read it.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);

        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // The last insert statement holds the values the service put into the media store for the
        // track.
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        assertTrue(sound.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertFalse(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        InputStream asset = app.getAssets().open("Radio38098/jingle.wav");
        // The content behind the new default URI must equal the asset read from folder/name, here
        // Radio38098/jingle.wav.
        assertArrayEquals(asset.readAllBytes(), app.getContentResolver().openInputStream(sound).readAllBytes());
        assertNotNull(lastBroadcast(SetRingtoneService.BROADCAST_RINGTONE_SET));

        // The same intent is reused: the folder extra stays, and the item and type are replaced
        // with a FILE path that does not exist.
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("/no/such/track.wav", "Lost", "", SourceType.FILE));
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        assertNotNull(lastBroadcast(SetRingtoneService.BROADCAST_ERROR));
        // On failure the alarm default is left unset, and an ERROR broadcast is sent.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void htmlRepliesAreRefusedWhateverTheirParametersOrCase() throws Exception
    {
        List<String> refused = Arrays.asList("text/html");
        // This stub connection only reports a mixed-case HTML type with a charset parameter.
        // connect and disconnect do nothing, so no network is touched.
        HttpURLConnection page = new HttpURLConnection(new URL(url("/page.html")))
        {
            @Override
            public String getContentType()
            {
                return "Text/HTML; charset=UTF-8";
            }

            @Override
            public void connect()
            {
            }

            @Override
            public void disconnect()
            {
            }

            @Override
            public boolean usingProxy()
            {
                return false;
            }
        };
        HttpURLConnection track = NetworkUtils.openConnection(url("/track.wav"), "audio/*", null, 5000, 5000);

        // The match ignores letter case and anything after the media type, so "Text/HTML;
        // charset=UTF-8" counts as text/html.
        assertTrue(NetworkUtils.hasContentType(page, refused));
        assertFalse(NetworkUtils.hasContentType(track, refused));
        track.disconnect();
    }

    @Test
    public void withOverwriteOffAnExistingFileIsKeptAndReportedWithoutFetching() throws Exception
    {
        // A 3-byte file stands in the target path before the downloader runs.
        File existing = new File(app.getCacheDir(), "kept.wav");
        try (FileOutputStream out = new FileOutputStream(existing))
        {
            out.write(new byte[] {1, 2, 3});
        }
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, url("/track.wav"));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, existing.getPath());
        intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
        // The server is stopped first, so any fetch attempt would fail. Success therefore proves
        // nothing was fetched.
        server.stop();
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);

        assertEquals(3, existing.length());
        // The downloader reports with its own action string, not the service's broadcast constant.
        // Exactly one broadcast is sent.
        assertEquals("com.mivorio.dev265723.app277530.FileDownloader.broadcast.DOWNLOADED", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void theCacheMapSurvivesAParcelRoundTrip()
    {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath("http://a/1.wav", "/x/1.wav");
        map.setCached("http://a/1.wav", true);
        map.setProgressAndStatus("http://a/2.wav", 42, CacheState.STOPPED);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // The parcel is rewound to its start so CREATOR reads from the first byte written.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);

        assertEquals("/x/1.wav", copy.getFilePath("http://a/1.wav"));
        assertTrue(copy.getItem("http://a/1.wav").isCached());
        // A key given only a path and a cached flag keeps the default status NONE. A key never set
        // is absent from the copy.
        assertEquals(CacheState.NONE, copy.getStatus("http://a/1.wav"));
        assertEquals(42, copy.getItem("http://a/2.wav").progress);
        assertEquals(CacheState.STOPPED, copy.getStatus("http://a/2.wav"));
        assertFalse(copy.getItem("http://a/2.wav").isCached());
        assertFalse(copy.contains("http://a/3.wav"));
    }
}
