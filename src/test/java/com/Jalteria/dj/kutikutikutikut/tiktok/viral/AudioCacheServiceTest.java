/*
 * Drives the audio cache service under Robolectric against a local HTTP server, and checks what it
 * broadcasts and what it leaves on disk. Each test starts from a reset host, with null registered
 * for the three cache file names and a fresh service reached through its binder. Broadcasts are
 * recorded before anything can send them. The tests cover downloads with autoplay, refused and
 * cancelled downloads, deletion, saving and reloading the cache, merging another cache file once,
 * downloads recorded in the file selected when they began, and eviction from a full map.
 */
package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.Jalteria.dj.kutikutikutikut.tiktok.viral.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";
    private static HttpServer server;
    private static String base;
    private List<Intent> received;
    private AudioCacheService service;

    /** Serves audio, but text/html under /page, 404 under /gone and a late answer under /slow. */
    @BeforeClass
    public static void serve() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The 500 ms pause keeps a /slow download running long enough for the cancel test to
            // reach it.
            if (path.startsWith("/slow")) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
            byte[] body = ("audio of " + path).getBytes();
            // Only /page answers text/html and only /gone answers 404; every other path gets a
            // short audio/mpeg body, such as "audio of /a.mp3".
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        Host.reset();
        for (String name : new String[] {"cache.json", "other.json", "next.json"}) {
            AudioCacheService.registerCache(name, null);
        }
        // Recording starts before the service does, so no broadcast from its start is missed.
        received = Host.record(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED",
                BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");
        service = startService();
    }

    private AudioCacheService startService() {
        // Goes through onBind and LocalBinder to reach the service instance that handled START, so
        // the tests can call its methods directly.
        AudioCacheService started = (AudioCacheService) Host.start(action("START"));
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) started.onBind(action("START"));
        return binder.getService();
    }

    private static Intent action(String name) {
        return new Intent(PREFIX + "AudioCache.action." + name, null, Host.context(), AudioCacheService.class);
    }

    /**
     * Checks that the download was accepted and that the DOWNLOADED broadcast names the same
     * FROM_URI, then returns the full URI.
     */
    private String downloaded(String track) {
        String uri = base + track;
        assertTrue(service.download(uri));
        Intent done = Host.await(received, BROADCAST + "DOWNLOADED");
        assertEquals(uri, done.getStringExtra(EXTRA + "FROM_URI"));
        return uri;
    }

    @Test
    public void downloadsTracksAndAutoplays() {
        PendingIntent autoplay = PendingIntent.getBroadcast(Host.context(), 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // One track comes through a DOWNLOAD intent with autoplay extras and the other through the
        // download method, so both ways in are checked.
        Host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", base + "a.mp3")
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        Intent first = Host.await(received, BROADCAST + "DOWNLOADED");
        String b = downloaded("b.mp3");

        for (String uri : new String[] {base + "a.mp3", b}) {
            assertTrue(service.isCached(uri));
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
            assertTrue(new File(service.getPath(uri)).exists());
        }
        assertEquals(service.getPath(base + "a.mp3"), first.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(service.getPath(b).endsWith(".mp3"));
        // Shows the pending intent was fired: the first broadcast sent on the context carries its
        // "autoplay" action.
        assertEquals("autoplay", shadowOf(Host.context()).getBroadcastIntents().get(0).getAction());

        // A second request for a cached track still returns true, but the answer is
        // ALREADY_IN_CACHE rather than a new download.
        assertTrue(service.download(b));
        assertEquals(b, Host.await(received, BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void refusedDownloadsEndInError() {
        // Both a wrong content type and a 404 must end in ERROR, with neither the final file nor
        // its .part file left behind.
        for (String track : new String[] {"page.mp3", "gone.mp3"}) {
            String uri = base + track;
            assertTrue(service.download(uri));
            assertTrue(Host.await(received, BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE").contains(track));
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getDirectory(), service.getFileName(uri)).exists());
            assertFalse(new File(service.getDirectory(), service.getFileName(uri) + ".part").exists());
        }

        ConnectivityManager cm = (ConnectivityManager) Host.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the request is refused at once and download returns false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "c.mp3"));
    }

    @Test
    public void cancelledDownloadEndsCancelled() {
        String uri = base + "slow.mp3";
        assertTrue(service.download(uri));
        service.cancelDownload(uri);
        // Polls until the status turns CANCELLED; afterwards the track must not count as cached.
        Host.runUntil(() -> service.getItem(uri).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(service.isCached(uri));
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = downloaded("a.mp3");
        String path = service.getPath(uri);
        ConnectivityManager cm = (ConnectivityManager) Host.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed before the delete, so the delete is shown to need no connection.
        shadowOf(cm).setActiveNetworkInfo(null);

        Host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        assertEquals(path, Host.await(received, BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        service.selectFile("cache.json");
        String uri = downloaded("a.mp3");
        Host.start(action("SAVE_CACHE"));
        assertEquals("cache.json", Host.await(received, BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Nothing has changed since the last save, so ONLY_IF_CHANGED must start no further
        // service.
        Host.start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(Host.context()).peekNextStartedService());

        // A reset host and a new service show that the entry comes back from cache.json itself and
        // not from memory.
        Host.reset();
        received = Host.record(PREFIX + "AudioCacheLoader.broadcast.LOADED");
        AudioCacheService.registerCache("cache.json", null);
        service = startService();
        Host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "cache.json"));
        Host.await(received, PREFIX + "AudioCacheLoader.broadcast.LOADED");
        service.selectFile("cache.json");
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
    }

    @Test
    public void requestedFileIsMergedOnce() throws Exception {
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setFileName("http://localhost/x.mp3", "x.mp3");
        other.setCached("http://localhost/x.mp3", true);
        other.write(Host.context(), "other.json");
        service.selectFile("cache.json");

        // other.json holds one cached entry. After the load, the entry is visible through the
        // service and the file is deleted.
        service.requestLoad("other.json");
        assertEquals("other.json", Host.await(received, BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("http://localhost/x.mp3"));
        Host.runUntil(() -> !Host.context().getFileStreamPath("other.json").exists());

        // A second request for the same file, now gone, starts no service.
        service.requestLoad("other.json");
        assertNull(shadowOf(Host.context()).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.selectFile("cache.json");
        assertTrue(service.download(base + "a.mp3"));
        // The selection moves to next.json before the download ends. The result is still written
        // to cache.json, as read back from disk, and next.json never holds it.
        service.selectFile("next.json");
        Host.await(received, BROADCAST + "DOWNLOADED");

        AudioCacheService.registerCache("cache.json", null);
        AudioCacheMap recorded = AudioCacheMap.read(Host.context(), "cache.json", 8);
        assertTrue(recorded.isCached(base + "a.mp3"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, recorded.getStatus(base + "a.mp3"));
        assertFalse(service.contains(base + "a.mp3"));
    }

    @Test
    public void mapPastCapacityEvictsTheOldestFile() throws Exception {
        // Setting the directory makes getPath resolve into the test's files folder, where the
        // files are created.
        AudioCacheMap.directory = Host.context().getFilesDir().getPath();
        List<String> evicted = new ArrayList<>();
        // With capacity 2 and three cached keys, adding "three" evicts "one", the oldest: its file
        // is deleted and the listener is called once, with success true.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> evicted.add(key + " " + success));
        for (String key : new String[] {"one", "two", "three"}) {
            map.setFileName(key, map.generateFileName(key + ".mp3"));
            assertTrue(new File(map.getPath(key)).createNewFile());
            map.setCached(key, true);
        }
        File oldest = new File(AudioCacheMap.directory, map.generateFileName("one.mp3"));
        assertFalse(oldest.exists());
        assertEquals(List.of("one true"), evicted);
        assertFalse(map.contains("one"));
        assertTrue(map.isCached("three"));
    }
}
