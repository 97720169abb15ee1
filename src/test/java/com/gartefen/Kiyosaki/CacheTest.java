/*
 * Exercises AudioCacheService and FileDownloader end to end against a local HTTP server that
 * always serves one 20000-byte body. Words in the path choose how the server behaves: .html
 * answers as text/html, missing answers 404 with no body, and slow stalls after 1000 bytes until
 * the test releases it. Each test starts a download or cache action and lets ServiceHost run the
 * services. It then reads the broadcasts Robolectric recorded, the status and progress the service
 * reports, and the files on disk. Call sent() before an action to drop older broadcasts, since the
 * search helpers return the first match.
 */
package com.gartefen.Kiyosaki;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The download cache, run through AudioCacheService as the list and episode screens use it. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefixes of the cache service's action and broadcast names and of every intent extra name.
     */
    private static final String A = "com.gartefen.Kiyosaki.AudioCache.";
    private static final String X = "com.gartefen.Kiyosaki.extra.";
    /**
     * Filled in setUp with each index cut to a byte, so the content repeats every 256 bytes (index
     * 300 holds 44). A copy shifted by any count not a multiple of 256 fails the byte comparison.
     */
    private static final byte[] BODY = new byte[20000];
    /**
     * Handshake with the slow handler: midway opens once 1000 bytes are flushed, and resume lets
     * it write the rest.
     */
    private final CountDownLatch midway = new CountDownLatch(1), resume = new CountDownLatch(1);
    private HttpServer server;
    private ServiceHost host;
    private Podcast21069 activity;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
        // Port 0 takes a free port, which uri() reads back; backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            boolean html = path.endsWith(".html"), missing = path.contains("missing");
            ex.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            // A length of -1 sends no body, so a 404 closes at once; otherwise the full 20000
            // bytes are announced up front.
            ex.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : BODY.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (path.contains("slow")) {
                    out.write(BODY, 0, 1000);
                    out.flush();
                    midway.countDown();
                    // Waits at most 10 s, so a test that never counts resume down still ends;
                    // tearDown counts it down before stopping the server.
                    resume.await(10, TimeUnit.SECONDS);
                    out.write(BODY, 1000, BODY.length - 1000);
                } else if (!missing) {
                    out.write(BODY);
                }
            } catch (Exception ignored) {
                // the client may close early once cancelled
            }
        });
        server.start();
        host = new ServiceHost();
        // The assertion below requires the activity to hold audioCacheService once host.run() has
        // returned.
        activity = Robolectric.buildActivity(Podcast21069.class).setup().get();
        host.run();
        cache = activity.audioCacheService;
        assertNotNull(cache);
    }

    @After
    public void tearDown() {
        resume.countDown();
        server.stop(0);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/episodes/" + name;
    }

    /** The broadcasts sent since the last call, with their actions. */
    private List<Intent> sent() {
        // Copied before clearing, so the returned list keeps the intents whatever the clear does
        // to the shadow's own list.
        List<Intent> list = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        return list;
    }

    /**
     * Collects, in send order, the STATUS extras of status broadcasts whose FILE extra is this
     * uri; a full download gives QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private static List<String> statuses(List<Intent> sent, String uri) {
        List<String> list = new ArrayList<>();
        for (Intent i : sent) {
            if ((A + "broadcast.STATUS_CHANGE").equals(i.getAction()) && uri.equals(i.getStringExtra(X + "FILE"))) {
                list.add(i.getStringExtra(X + "STATUS"));
            }
        }
        return list;
    }

    /**
     * Returns the first intent with that action, or null when none matches.
     */
    private static Intent find(List<Intent> sent, String action) {
        for (Intent i : sent) {
            if (action.equals(i.getAction())) return i;
        }
        return null;
    }

    /** Runs the host until the broadcast comes (FileDeleteTask works on its own thread), at most 10 s. */
    private List<Intent> runUntil(String action) throws InterruptedException {
        // Starts from the broadcasts already sent and keeps adding new ones, polling up to 1000
        // times with 10 ms sleeps.
        List<Intent> seen = sent();
        for (int i = 0; i < 1000 && find(seen, action) == null; i++) {
            Thread.sleep(10);
            host.run();
            seen.addAll(sent());
        }
        return seen;
    }

    private void start(String action, String file) {
        Intent intent = new Intent(A + "action." + action, null, activity, AudioCacheService.class);
        activity.startService(intent.putExtra(X + "FILENAME", file));
        host.run();
    }

    /** Hands the next started intent to FileDownloader as the system does, without waiting for its worker. */
    private void deliverToDownloader() {
        shadowOf(Looper.getMainLooper()).idle();
        // Calls onStartCommand directly with start id 100, after idling has run the posted
        // main-thread work; if no service start is queued, it passes null.
        host.service(FileDownloader.class).onStartCommand(
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 100);
    }

    @Test
    public void downloadStoresServedBytesAndSecondDownloadIsAlreadyInCache() throws Exception {
        String uri = uri("show1.mp3");
        sent();
        // The third argument, true, comes back as the AUTOPLAY extra asserted below.
        assertTrue(cache.download(uri, false, true));
        host.run();
        List<Intent> sent = sent();
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(sent, uri));
        Intent progress = find(sent, "com.gartefen.Kiyosaki.FileDownloader.broadcast.PROGRESS");
        // find returns the first PROGRESS broadcast, so the first report must already count all
        // 20000 of 20000 bytes.
        assertEquals(BODY.length, progress.getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(BODY.length, progress.getLongExtra(X + "TOTAL_BYTES", 0));
        Intent done = find(sent, A + "broadcast.DOWNLOADED");
        assertTrue(done.getBooleanExtra(X + "AUTOPLAY", false));
        File file = new File(done.getStringExtra(X + "TO_PATH"));
        assertEquals(new File(cache.getCachePath()), file.getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(uri));

        assertTrue(cache.download(uri, false, false));
        host.run();
        // A second download of a cached uri only broadcasts ALREADY_IN_CACHE with the same path
        // and queues no service start.
        Intent again = find(sent(), A + "broadcast.ALREADY_IN_CACHE");
        assertEquals(file.getPath(), again.getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Given a folder, the downloader names the file after the address.
        activity.startService(new Intent(activity, FileDownloader.class)
                .putExtra(X + "FROM_URI", uri("show7.mp3")).putExtra(X + "TO_PATH", cache.getCachePath()));
        host.run();
        assertArrayEquals(BODY, Files.readAllBytes(new File(cache.getCachePath(), "show7.mp3").toPath()));
    }

    @Test
    public void htmlOrErrorStatusEndsInErrorAndTheListShowsTheMessage() {
        // Each pair is a served name and the toast expected for it; a text/html reply and a 404
        // both end in ERROR with no file left.
        String[][] cases = {{"page.html", "Unacceptable content-type."}, {"missing.mp3", "HTTP 404 Not Found"}};
        for (String[] c : cases) {
            String uri = uri(c[0]);
            cache.download(uri, false, false);
            host.run();
            assertEquals(DownloadStatus.ERROR, cache.getStatus(uri));
            assertFalse(cache.isCached(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void cancelWhileDownloadingEndsCancelledAndALaterDownloadWorks() throws Exception {
        String uri = uri("slow.mp3");
        // The download is queued, and its start is then handed to the downloader by hand. Its
        // worker therefore reads while the server holds at 1000 bytes.
        cache.download(uri, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        deliverToDownloader();
        // midway opening proves the first bytes went out, so the download is in progress when
        // cancelled.
        assertTrue(midway.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadStatus.DOWNLOADING, cache.getStatus(uri));
        sent();
        cache.cancelDownload(uri);
        // Delivers the cancel to the downloader while its worker is still blocked on the stalled
        // read.
        deliverToDownloader();
        // Releasing the server lets the stalled read return. The statuses must then be CANCELLED
        // alone, with no DOWNLOADED after it.
        resume.countDown();
        host.run();
        assertEquals(List.of("CANCELLED"), statuses(sent(), uri));
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());

        // A new download after the cancel must complete, so a cancel must not leave the downloader
        // stuck.
        String other = uri("show2.mp3");
        cache.download(other, false, false);
        host.run();
        assertEquals(DownloadStatus.DOWNLOADED, cache.getStatus(other));
        assertTrue(new File(cache.getFilePath(other)).exists());
    }

    @Test
    public void deleteCacheRemovesTheFileAndBroadcastsDeleted() throws Exception {
        String uri = uri("show3.mp3");
        cache.download(uri, false, false);
        host.run();
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        // deleteCache returns true at once and the file goes on another thread, so runUntil polls
        // for DELETED, whose FROM_URI names the uri.
        assertTrue(cache.deleteCache(uri));
        Intent deleted = find(runUntil(A + "broadcast.DELETED"), A + "broadcast.DELETED");
        assertNotNull(deleted);
        assertEquals(uri, deleted.getStringExtra(X + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void aCachedItemWhoseFileIsGoneIsDownloadedAgainOrOnlyUnmarked() throws Exception {
        String uri = uri("show4.mp3");
        cache.download(uri, false, false);
        host.run();
        File file = new File(cache.getFilePath(uri));
        // Removes the file behind the cache's back while the item stays marked as cached.
        assertTrue(file.delete());
        sent();
        cache.download(uri, false, false);
        host.run();
        // With its file gone, the item is fetched again rather than answered with
        // ALREADY_IN_CACHE. The new file holds the served bytes at the same path.
        assertNull(find(sent(), A + "broadcast.ALREADY_IN_CACHE"));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));

        assertTrue(file.delete());
        // deleteCache still returns true when the file is already gone. The item is unmarked, but
        // no DELETED broadcast is sent.
        assertTrue(cache.deleteCache(uri));
        host.run();
        assertFalse(cache.isCached(uri));
        assertNull(find(sent(), A + "broadcast.DELETED"));
    }

    @Test
    public void saveLoadAndSwitchingCacheFilesRestoreTheItems() throws Exception {
        String uri = uri("show5.mp3");
        cache.download(uri, false, false);
        host.run();
        String path = cache.getFilePath(uri);
        // SAVE_CACHE writes the current items, and LOAD_CACHE then replaces changes made since.
        // The PAUSED status set in between is therefore lost.
        cache.setProgress(uri, 4200);
        start("SAVE_CACHE", "Podcast21069_cache.dat");
        cache.setItemStatus(uri, 0, DownloadStatus.PAUSED);
        start("LOAD_CACHE", "Podcast21069_cache.dat");
        assertItem(uri, DownloadStatus.DOWNLOADED, 4200, path);

        // No SAVE_CACHE follows this change, yet it comes back after selecting another cache file
        // and then this one again. Switching must therefore keep the state of the file being left.
        cache.setItemStatus(uri, 5300, DownloadStatus.PAUSED);
        cache.selectAudio("Other_cache.dat");
        host.run();
        assertFalse(cache.contains(uri));
        cache.selectAudio("Podcast21069_cache.dat");
        host.run();
        assertItem(uri, DownloadStatus.PAUSED, 5300, path);

        // Outside Robolectric the intents carry the map parceled.
        Parcel parcel = Parcel.obtain();
        ((AudioCacheMap) cache.cache).writeToParcel(parcel, 0);
        // Rewinds to the start, since writing leaves the position at the end and reading must
        // begin where writing began.
        parcel.setDataPosition(0);
        cache.cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertItem(uri, DownloadStatus.PAUSED, 5300, path);
    }

    private void assertItem(String uri, DownloadStatus status, int position, String path) {
        assertEquals(status, cache.getStatus(uri));
        assertEquals(position, cache.getProgress(uri));
        assertEquals(path, cache.getFilePath(uri));
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void anUnreadableCacheFileIsReportedAndTheCacheKept() throws Exception {
        String uri = uri("show6.mp3");
        cache.download(uri, false, false);
        host.run();
        // Mode 0 is MODE_PRIVATE; the few bytes written are not a cache file LOAD_CACHE can read.
        try (OutputStream out = activity.openFileOutput("Broken_cache.dat", 0)) {
            out.write(new byte[] {0, 0, 0, 1, 0});
        }
        sent();
        start("LOAD_CACHE", "Broken_cache.dat");
        // A failed load broadcasts ERROR and leaves the loaded items in place, so the earlier
        // download is still cached.
        assertNotNull(find(sent(), A + "broadcast.ERROR"));
        assertTrue(cache.isCached(uri));
    }
}
