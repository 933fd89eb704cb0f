/*
 * Robolectric tests for MainActivity, run against a local HTTP server that plays the update host.
 * Each test first sets the shared fields version and pkg, which the server returns, then calls
 * start(). start() waits for the updater thread, so its downloads and unpacking are on disk before
 * the test checks them. The tests then inspect the WebView client, the Native bridge, the
 * TextToSpeech shadow, and the files under filesDir/upd. Page requests go through get(), which
 * calls the client's shouldInterceptRequest directly.
 */
package com.pelratix.bride;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.*;
import android.webkit.*;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // The update host: a local server for VER_URL and PKG_URL.
    private HttpServer server;
    /**
     * Body returned for /ver; tests set it to a version number before starting the activity.
     */
    private String version = "0";
    /**
     * Body returned for every path other than /ver.
     */
    private byte[] pkg = new byte[0];
    /**
     * Counts the requests answered with pkg, so a test can prove no package was fetched.
     */
    private int pkgRequests;

    @Before public void serve() throws IOException {
        // Port 0 lets the system pick a free port, which is read back when the URLs are built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] b = x.getRequestURI().getPath().equals("/ver") ? version.getBytes() : pkg;
            // This compares identity, not contents; version.getBytes() is always a new array, so
            // only non-/ver requests are counted.
            if (b == pkg) pkgRequests++;
            x.sendResponseHeaders(200, b.length); x.getResponseBody().write(b); x.close();
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        // These are set in @Before, so they are in place before any test calls start().
        System.setProperty("bride.VER_URL", host + "/ver");
        System.setProperty("bride.PKG_URL", host + "/pkg");
    }
    /**
     * stop(0) closes the server at once instead of waiting for open exchanges.
     */
    @After public void stop() { server.stop(0); }

    /** Starts MainActivity as the host does and waits for its updater thread (unnamed, so "Thread-N") to end. */
    static ActivityController<MainActivity> start() throws InterruptedException {
        // Threads are snapshotted before setup so that only threads created by this launch are
        // joined.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Each join gives up after 20 seconds; the test then goes on with whatever the updater has
        // finished.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(20000);
        return c;
    }
    static ShadowWebView web(MainActivity a) { return shadowOf((WebView) shadowOf(a).getContentView()); }
    static WebResourceResponse get(MainActivity a, String path) {
        // Every method on this proxy returns the same Uri, so only getUrl gives a meaningful
        // answer.
        WebResourceRequest req = (WebResourceRequest) Proxy.newProxyInstance(MainActivityTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, args) -> Uri.parse("https://appassets.local" + path));
        return web(a).getWebViewClient().shouldInterceptRequest(null, req);
    }
    /**
     * Reads the whole response stream and decodes it as UTF-8.
     */
    static String body(WebResourceResponse r) throws IOException { return new String(r.getData().readAllBytes(), UTF_8); }
    private static File upd(MainActivity a, String name) { return new File(a.getFilesDir(), "upd/" + name); }
    /**
     * Creates upd/ and any subfolders such as cur/ on demand.
     */
    private static void write(File f, String text) throws IOException { f.getParentFile().mkdirs(); Files.writeString(f.toPath(), text); }

    // ===== Start, serving, voice, lifecycle =====
    @Test public void startsFullScreenWebViewWithBridge() throws Exception {
        MainActivity a = start().get();
        assertEquals("https://appassets.local/index.html", web(a).getLastLoadedUrl());
        WebSettings s = ((WebView) shadowOf(a).getContentView()).getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled());
        assertTrue(web(a).getJavascriptInterface("Native") instanceof MainActivity.Bridge);
    }

    /**
     * Files in upd/cur are served only while the cur/ok marker exists; otherwise the built-in
     * assets answer.
     */
    @Test public void servesCurWhenOkElseBuiltInAssets() throws Exception {
        MainActivity a = start().get();
        WebResourceResponse r = get(a, "/");
        assertEquals("text/html", r.getMimeType());
        assertEquals("*", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertTrue(body(r).contains("<h1>Beauty Center</h1>"));
        write(upd(a, "cur/index.html"), "new page");
        write(upd(a, "cur/a.mp3"), "");
        write(upd(a, "ver.txt"), "1");
        assertTrue(body(get(a, "/index.html")).contains("<h1>Beauty Center</h1>"));   // no cur/ok yet
        write(upd(a, "cur/ok"), "");
        assertEquals("new page", body(get(a, "/index.html")));
        assertEquals("audio/mpeg", get(a, "/a.mp3").getMimeType());
        // A name with no known extension falls back to the generic binary type.
        assertEquals("application/octet-stream", get(a, "/ok").getMimeType());
        for (String p : new String[] {"/../ver.txt", "/missing.html"}) {   // leaves cur, found nowhere
            r = get(a, p);
            assertEquals("text/plain", r.getMimeType());
            assertEquals("", body(r));
        }
    }

    /**
     * Fires the latest engine's init callback with the given status, as if the engine had just
     * finished loading.
     */
    private static ShadowTextToSpeech initTts(int status) {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(status);
        return tts;
    }
    /**
     * Reads the speech rate from the engine's private parameter Bundle.
     */
    private static int rate() { return ReflectionHelpers.<Bundle>getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams").getInt("rate"); }

    @Test public void speaksOnceReadyAndStops() throws Exception {
        MainActivity.Bridge bridge = (MainActivity.Bridge) web(start().get()).getJavascriptInterface("Native");
        ShadowTextToSpeech tts = initTts(TextToSpeech.ERROR);
        bridge.speak("salam");
        assertNull(tts.getLastSpokenText());
        initTts(TextToSpeech.SUCCESS);
        bridge.speak("salam");
        assertEquals("salam", tts.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
        bridge.stop();
        assertTrue(tts.isStopped());
    }

    @Test public void voiceIsArabicAtTheScaledSystemRate() throws Exception {
        ContentResolver settings = start().get().getContentResolver();
        ShadowTextToSpeech tts = initTts(TextToSpeech.SUCCESS);        // no ar-EG voice, default rate 100
        assertEquals(new Locale("ar"), tts.getCurrentLanguage());
        // The default rate of 100 comes out as 112, a factor of 1.12.
        assertEquals(112, rate());
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ar", "EG"));
        Settings.Secure.putInt(settings, Settings.Secure.TTS_DEFAULT_RATE, 150);
        initTts(TextToSpeech.SUCCESS);
        assertEquals(new Locale("ar", "EG"), tts.getCurrentLanguage());
        // 150 × 1.12 = 168, so the system setting is scaled by the same factor.
        assertEquals(168, rate());
        Settings.Secure.putInt(settings, Settings.Secure.TTS_DEFAULT_RATE, 19);
        initTts(TextToSpeech.SUCCESS);
        // 19 gives 112, the same as the default of 100, not 19 × 1.12 ≈ 21.
        assertEquals(112, rate());
    }

    /**
     * A shadow whose default voice is already Arabic (ar-SA).
     */
    @Implements(TextToSpeech.class)
    public static class ArabicDefaultVoice extends ShadowTextToSpeech {
        @Implementation protected Voice getDefaultVoice() { return new Voice("ar", new Locale("ar", "SA"), 300, 300, false, null); }
    }

    @Test @Config(shadows = ArabicDefaultVoice.class)
    public void arabicDefaultVoiceIsKept() throws Exception {
        start();
        // A null current language means the activity never called setLanguage and kept the Arabic
        // default voice.
        assertNull(initTts(TextToSpeech.SUCCESS).getCurrentLanguage());
    }

    @Test public void lifecycleReachesWebViewAndTts() throws Exception {
        ActivityController<MainActivity> c = start();
        ShadowWebView w = web(c.get());
        c.pause();
        assertTrue(w.wasOnPauseCalled());
        c.resume();
        assertTrue(w.wasOnResumeCalled());
        // TextToSpeech is shut down only once the activity is destroyed.
        c.pause().stop().destroy();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    // ===== Updater and roll-back =====
    private static byte[] zip(String... namesAndTexts) throws IOException {
        // Takes name/text pairs in order; an odd-length argument list throws on the missing text.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) { z.putNextEntry(new ZipEntry(namesAndTexts[i])); z.write(namesAndTexts[i + 1].getBytes()); }
        }
        return b.toByteArray();
    }
    /**
     * A real title padded with 20000 spaces. badPackagesStayOff shows that a small page, or one
     * without "Beauty", is refused.
     */
    private static final String PAGE = "<title>Beauty Center 2</title>" + " ".repeat(20000);
    /**
     * One above the built-in version, so the server's offer counts as newer.
     */
    private final String newer = String.valueOf(MainActivity.baseVersion + 1);

    @Test public void newerVersionInstallsAndIsServedNext() throws Exception {
        version = newer;
        pkg = zip("index.html", PAGE, "snd/a.mp3", "mp3");
        MainActivity a = start().get();
        // The first start installs the package in the background; the page it already loaded keeps
        // using built-in files.
        assertTrue(body(get(a, "/")).contains("<h1>Beauty Center</h1>"));   // the running page keeps its files
        a = start().get();
        assertTrue(upd(a, "cur/ok").exists());
        assertEquals("mp3", Files.readString(upd(a, "cur/snd/a.mp3").toPath()));
        assertEquals(newer, Files.readString(upd(a, "ver.txt").toPath()));
        assertEquals(PAGE, body(get(a, "/")));
    }

    @Test public void versionNotNewerDownloadsNothing() throws Exception {
        version = String.valueOf(MainActivity.baseVersion);
        pkg = zip("index.html", PAGE);
        MainActivity a = start().get();
        version = newer;
        // Marks the newer version as installed, so the server's offer is no longer newer and the
        // second start must not fetch a package either.
        write(upd(a, "ver.txt"), newer);
        start();
        assertEquals(0, pkgRequests);
        assertFalse(upd(a, "cur").exists());
    }

    /**
     * Three packages are tried: one too small, one without "Beauty", and one with an entry that
     * leaves the target folder.
     */
    @Test public void badPackagesStayOff() throws Exception {
        version = newer;
        for (byte[] bad : new byte[][] {zip("index.html", "Beauty Center"), zip("index.html", PAGE.replace("Beauty", "Ugly")),
                zip("index.html", PAGE, "../evil.html", "x")}) {
            pkg = bad;
            MainActivity a = start().get();
            assertFalse(upd(a, "cur").exists());
            assertFalse(upd(a, "evil.html").exists());
        }
        // Each bad package is downloaded once and then rejected; none of them installs anything.
        assertEquals(3, pkgRequests);
    }

    /**
     * A start that uses cur creates a "trying" marker, and onPageFinished removes it. The third
     * start here never finishes its page, so the fourth start removes cur and ver.txt.
     */
    @Test public void startThatNeverFinishedRollsBack() throws Exception {
        MainActivity a = start().get();
        write(upd(a, "cur/ok"), "");
        write(upd(a, "cur/index.html"), "new page");
        write(upd(a, "ver.txt"), newer);
        a = start().get();
        assertTrue(upd(a, "trying").exists());
        // Calling onPageFinished directly stands in for the page having finished loading.
        web(a).getWebViewClient().onPageFinished(null, "https://appassets.local/index.html");
        assertFalse(upd(a, "trying").exists());
        a = start().get();
        assertEquals("new page", body(get(a, "/")));
        a = start().get();
        assertFalse(upd(a, "cur").exists());
        assertFalse(upd(a, "ver.txt").exists());
        assertTrue(body(get(a, "/")).contains("<h1>Beauty Center</h1>"));
    }
}
