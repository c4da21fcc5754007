/*
 * Tests AudioCacheService end to end under Robolectric. A local HTTP server serves a short fixed
 * audio body, or an HTML page for paths ending in .html. Each test sends the service intents, then
 * runs by hand the worker services it started, such as the downloader, saver, loader and updater.
 * It then checks the recorded broadcasts, the service's cache queries and the cache files written
 * to app storage. The last test drives AudioCacheMap alone to check eviction past its capacity.
 */
package com.bririvia.saifnabeel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.example.audioapp.AudioCache.action.";
    private static final String BROADCAST = "com.example.audioapp.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.audioapp.extra.";
    /**
     * The body served for every non-HTML path; tests compare the cached file's bytes with it.
     */
    private static final byte[] SOUND = {'R', 'I', 'F', 'F', 1, 2, 3, 4, 5, 6, 7, 8};

    private final Application app = Host.app();
    private HttpServer server;
    private String base;
    private List<Intent> broadcasts;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .html get an HTML page typed text/html, and everything else gets the
            // SOUND bytes typed audio/wav; both are sent with status 200 and their exact length.
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = page ? "<html></html>".getBytes() : SOUND;
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // AsyncTasks run at once on the calling thread, so their results are in place when a
        // command returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // broadcasts gathers the service's result broadcasts and the autoplay one; tests read them
        // by index in the order they were sent.
        broadcasts = Host.record(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED",
                "test.AUTOPLAY");
        // Every test starts with a service that has already handled START.
        service = startService();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private AudioCacheService startService() {
        return Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START"))
                .create().startCommand(0, 1).get();
    }

    private void command(AudioCacheService target, Intent intent) {
        // startId 2 follows the 1 used by startService; Host.idle then lets the work posted by the
        // command finish before any assertion.
        target.onStartCommand(intent, 0, 2);
        Host.idle();
    }

    private String download(String name) throws Exception {
        command(service, new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", base + name));
        // The DOWNLOAD only queues a request to FileDownloader; running that started intent does
        // the transfer from the local server.
        Host.run(FileDownloader.class, Host.nextStarted(FileDownloader.class));
        return base + name;
    }

    @Test
    public void downloadsIntoTheCacheAndPlaysOnce() throws Exception {
        String uri = base + "tone.wav";
        // This PendingIntent sends test.AUTOPLAY, so firing it shows up among the app's broadcast
        // intents.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        command(service, new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        Host.run(FileDownloader.class, Host.nextStarted(FileDownloader.class));

        // After the downloader ran, the item is cached with state DOWNLOADED and its file holds
        // exactly SOUND; the DOWNLOADED broadcast carries that file's path as TO_PATH, and the
        // autoplay intent has been fired.
        CacheItem item = service.getItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertArrayEquals(SOUND, Files.readAllBytes(new File(item.filePath).toPath()));
        assertEquals(BROADCAST + "DOWNLOADED", broadcasts.get(0).getAction());
        assertEquals(item.filePath, broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second request for the same URI, without autoplay, is answered from the cache, and
        // path and key map to each other both ways.
        command(service, new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        assertEquals(BROADCAST + "ALREADY_IN_CACHE", broadcasts.get(1).getAction());
        assertEquals(item.filePath, service.getFilePath(uri));
        assertEquals(uri, service.getItemKey(item.filePath));
        // A request that downloads nothing leaves the foreground again.
        assertTrue(shadowOf(service).isForegroundStopped());
        // An empty FROM_URI sent to a second service also ends with its foreground stopped.
        AudioCacheService other = startService();
        command(other, new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", ""));
        assertTrue(shadowOf(other).isForegroundStopped());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aListenerHandedThroughTheBinderIsToldOfADownload() throws Exception {
        // The binder gives back the service itself, whose status listener receives each state
        // change with its key.
        List<String> states = new ArrayList<>();
        ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class)))
                .getService().setStatusListener((key, state) -> states.add(state + " " + key));
        String uri = download("tone.wav");
        // A full download passes through exactly these three states, in this order.
        assertEquals(Arrays.asList("QUEUED " + uri, "DOWNLOADING " + uri, "DOWNLOADED " + uri), states);
    }

    @Test
    public void anHtmlAnswerIsAnError() throws Exception {
        // The server answers page.html as text/html, which the download rejects: the item ends in
        // ERROR and uncached, and the FILE extra of the ERROR broadcast names the content type.
        String uri = download("page.html");
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertFalse(service.isCached(uri));
        assertEquals(BROADCAST + "ERROR", broadcasts.get(0).getAction());
        assertTrue(broadcasts.get(0).getStringExtra(EXTRA + "FILE").contains("text/html"));
    }

    @Test
    public void aCancelStopsAQueuedDownload() {
        String uri = base + "tone.wav";
        // Because the downloader has not run, the item stays QUEUED.
        command(service, new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(uri).state);
        Intent request = Host.nextStarted(FileDownloader.class);
        // cancelDownload starts a second FileDownloader intent, picked up next.
        service.cancelDownload(uri);
        Intent cancel = Host.nextStarted(FileDownloader.class);

        IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, request).create();
        // The cancel reaches the downloader through onStartCommand before handleIntent processes
        // the queued request, as if it came while the request waited.
        downloader.get().onStartCommand(cancel, 0, 2);
        downloader.handleIntent();
        Host.idle();
        // The request ends CANCELLED, and no file is left at its path.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = download("tone.wav");
        String path = service.getFilePath(uri);
        command(service, new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", uri));

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // Index 1, since the download's DOWNLOADED broadcast sits at index 0.
        assertEquals(BROADCAST + "DELETED", broadcasts.get(1).getAction());
    }

    @Test
    public void aSavedCacheLoadsInANewService() throws Exception {
        String uri = download("tone.wav");
        // Saving to a.cache runs in AudioCacheSaver, whose SAVED broadcast follows the download's.
        command(service, new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "a.cache"));
        Host.run(AudioCacheSaver.class, Host.nextStarted(AudioCacheSaver.class));
        assertEquals(BROADCAST + "SAVED", broadcasts.get(1).getAction());

        AudioCacheService.registerCache("a.cache", null);
        // A fresh service loads a.cache through AudioCacheLoader and, with that file current,
        // reports the URI cached at the same path as the service that saved it.
        AudioCacheService fresh = startService();
        command(fresh, new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "a.cache"));
        Host.run(AudioCacheLoader.class, Host.nextStarted(AudioCacheLoader.class));
        fresh.setCurrentFile("a.cache");
        assertTrue(fresh.isCached(uri));
        assertEquals(service.getFilePath(uri), fresh.getFilePath(uri));
    }

    @Test
    public void aChangeWhileASaveRunsIsSavedLater() throws Exception {
        service.setCurrentFile("s.cache");
        String uri = download("tone.wav");
        // The end of the download starts a save of s.cache; the item changes after it wrote.
        Intent save = Host.nextStarted(AudioCacheSaver.class);
        // The saver is built and its onHandleIntent called directly, so that save is finished here
        // before the next command.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // The pause places the following change later in time than the save just written.
        Thread.sleep(5);
        // Re-requesting the cached URI changes its item and gives ALREADY_IN_CACHE; the SAVED of
        // the earlier save is recorded only after it.
        command(service, new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        assertEquals(Arrays.asList(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "SAVED"),
                Host.actions(broadcasts));

        // ONLY_IF_CHANGED still leads to a save, and reading s.cache back with capacity 10 finds
        // READY, so the change made after the first save reached the file.
        command(service, new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        Host.run(AudioCacheSaver.class, Host.nextStarted(AudioCacheSaver.class));
        AudioCacheMap saved = AudioCacheMap.readFrom(app.getFileStreamPath("s.cache"), 10);
        assertEquals(CacheItem.CacheState.READY, saved.getState(uri));
    }

    private void writeCacheFile(String filename, String key) throws Exception {
        // A separate map with capacity 10 and no listener holds one cached key, at a path made
        // from the key's hash, and is written to the named app file.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFilePath(key, "/cache/" + key.hashCode());
        other.setCached(key, true);
        other.writeTo(app.getFileStreamPath(filename));
    }

    @Test
    public void itemsGatheredBeforeTheFirstFileJoinTheLoadedOne() throws Exception {
        String uri = download("tone.wav");
        writeCacheFile("g.cache", "http://elsewhere/g.wav");

        // Setting a current file starts a load of it; the item downloaded before any file was set
        // stays alongside the loaded one.
        service.setCurrentFile("g.cache");
        Host.run(AudioCacheLoader.class, Host.nextStarted(AudioCacheLoader.class));
        assertTrue(service.isCached("http://elsewhere/g.wav"));
        assertTrue(service.isCached(uri));
    }

    @Test
    public void mergeAndDeleteTakesInAnotherFile() throws Exception {
        String uri = download("tone.wav");
        writeCacheFile("b.cache", "http://elsewhere/b.wav");

        // mergeAndDelete starts a load of b.cache; afterwards both keys are cached, b.cache is
        // gone, and LOADED follows the download's broadcast.
        service.mergeAndDelete("b.cache");
        Host.run(AudioCacheLoader.class, Host.nextStarted(AudioCacheLoader.class));
        assertTrue(service.isCached("http://elsewhere/b.wav"));
        assertTrue(service.isCached(uri));
        assertFalse(app.getFileStreamPath("b.cache").exists());
        assertEquals(BROADCAST + "LOADED", broadcasts.get(1).getAction());
    }

    @Test
    public void aDownloadForAnotherFileIsRecordedThere() throws Exception {
        service.setCurrentFile("first.cache");
        String uri = base + "tone.wav";
        command(service, new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        Intent request = Host.nextStarted(FileDownloader.class);
        // The current file changes while the download is still queued.
        service.setCurrentFile("second.cache");
        Host.run(FileDownloader.class, request);
        // The finished download is recorded through AudioCacheUpdater in first.cache, the file
        // that was current when it was requested, not in the service's items for second.cache.
        Host.run(AudioCacheUpdater.class, Host.nextStarted(AudioCacheUpdater.class));

        assertFalse(service.containsItem(uri));
        AudioCacheMap first = AudioCacheMap.readFrom(app.getFileStreamPath("first.cache"), 10);
        assertTrue(first.isCached(uri));
        assertEquals(request.getStringExtra(EXTRA + "TO_PATH"), first.getFilePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getState(uri));
        // Only DOWNLOADED is broadcast; no save or load broadcast appears.
        assertEquals(Arrays.asList(BROADCAST + "DOWNLOADED"), Host.actions(broadcasts));
    }

    @Test
    public void pastTheCapacityTheOldestItemGoesWithItsFile() throws Exception {
        List<String> removed = new ArrayList<>();
        // Capacity 2; the listener records each removed key with whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> removed.add(key + " " + deleted));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = File.createTempFile("item", ".wav");
            if (i == 2) {
                // Touching k0 just before k2 is added makes k1 the least recently used of the two
                // items held.
                map.isCached("k0");
            }
            map.setFilePath("k" + i, files[i].getPath());
            map.setState("k" + i, CacheItem.CacheState.DOWNLOADED);
        }
        // Adding k2 to k0 and k1 goes past capacity 2, so k1 is evicted and its file deleted,
        // while k0 and k2 keep theirs.
        assertEquals(Arrays.asList("k1 true"), removed);
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && files[2].exists());
    }
}
