/*
 * Shows a web page in a WebView and lets its JavaScript speak text through an Arabic-preferring
 * TextToSpeech engine via the "Native" object. Each request is answered by URL path, from a
 * downloaded copy in upd/cur when that copy carries an "ok" file, otherwise from the bundled www
 * assets. onCreate first drops cur if the last start left the "trying" marker, then promotes a
 * staged upd/new and writes "trying" again, which onPageFinished removes once the page loads. A
 * background thread compares a remote version number with the local one, unpacks a newer zip into
 * upd/new, checks it and marks it ok, so the next start adopts it. The upd field is shared by
 * onCreate, the WebViewClient callbacks and that thread.
 */
package com.pelratix.bride;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends Activity {
    /**
     * ttsReady turns true only after a successful onInit, so Bridge calls made earlier are
     * dropped.
     */
    private TextToSpeech tts; private boolean ttsReady = false; private WebView wv;

    public class Bridge {
        /**
         * QUEUE_FLUSH cuts off any utterance in progress, so only the latest text is heard.
         */
        @JavascriptInterface public void speak(String t) { if (tts != null && ttsReady) tts.speak(t, TextToSpeech.QUEUE_FLUSH, null, "u"); }
        @JavascriptInterface public void stop() { if (tts != null) tts.stop(); }
    }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);

        // upd/cur = the downloaded version of the page, used instead of the built-in assets.
        upd = new File(getFilesDir(), "upd");
        // This check must run before the promotion and before "trying" is rewritten, or a failed
        // version would never be discarded.
        File trying = new File(upd, "trying");
        if (trying.exists()) {            // previous launch never finished loading -> drop the downloaded version
            deleteRecursive(new File(upd, "cur"));
            new File(upd, "ver.txt").delete();
            trying.delete();
        }
        File nx = new File(upd, "new");   // upd/new = a version the last run downloaded: it goes live now, before the page loads
        // cur is deleted first so the rename has a free target; a staged copy without ok is left
        // for checkUpdate to clear.
        if (new File(nx, "ok").exists()) { deleteRecursive(new File(upd, "cur")); nx.renameTo(new File(upd, "cur")); }
        // The marker is written only when a downloaded copy will be served, so the bundled assets
        // are never dropped.
        if (new File(upd, "cur/ok").exists()) { upd.mkdirs(); try { new FileOutputStream(trying).close(); } catch (IOException ignore) {} }
        // else: cur/ok missing -> we fall back to the built-in assets.

        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override public void onInit(int st) {
                if (st != TextToSpeech.SUCCESS) return;
                try {
                    Voice dv = tts.getDefaultVoice();
                    // A default voice that already speaks Arabic is kept; otherwise Egyptian
                    // Arabic is tried, then plain Arabic if that has no data or support.
                    String lang = (dv != null && dv.getLocale() != null) ? dv.getLocale().getLanguage() : "";
                    if (!"ar".equals(lang)) { int r = tts.setLanguage(new Locale("ar", "EG")); if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) tts.setLanguage(new Locale("ar")); }
                } catch (Throwable e) {}
                try {
                    // The setting is a percentage with 100 as normal: 100 gives 1.12, 150 gives
                    // 1.68, and anything below 20 counts as 100.
                    int rs = Settings.Secure.getInt(getContentResolver(), Settings.Secure.TTS_DEFAULT_RATE, 100);
                    if (rs < 20) rs = 100; tts.setSpeechRate(1.12f * (rs / 100f));
                } catch (Throwable e) {}
                ttsReady = true;
            }
        });
        wv = new WebView(this);
        wv.addJavascriptInterface(new Bridge(), "Native");
        WebSettings ws = wv.getSettings();
        // Lifting the gesture requirement lets the page start audio on its own.
        ws.setJavaScriptEnabled(true); ws.setDomStorageEnabled(true); ws.setMediaPlaybackRequiresUserGesture(false);
        wv.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String u) { new File(upd, "trying").delete(); } // cur is good
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                // Host and query are ignored, so an empty path or "/" both serve index.html.
                String p = req.getUrl().getPath(); if (p == null || p.equals("/")) p = "/index.html";
                try {
                    InputStream is = null;
                    File f = new File(upd, "cur" + p);
                    // The canonical-path prefix test keeps ".." paths from reading outside cur.
                    if (new File(upd, "cur/ok").exists() && f.isFile() && f.getCanonicalPath().startsWith(new File(upd, "cur").getCanonicalPath()))
                        is = new FileInputStream(f);
                    if (is == null) is = getAssets().open("www" + p);   // built-in fallback
                    // Only .html and .mp3 get specific types; "/app.js", for example, goes out as
                    // application/octet-stream.
                    String mime = p.endsWith(".html") ? "text/html" : (p.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream");
                    WebResourceResponse r = new WebResourceResponse(mime, "utf-8", is);
                    HashMap<String,String> h = new HashMap<>(); h.put("Access-Control-Allow-Origin", "*"); r.setResponseHeaders(h);
                    return r;
                } catch (IOException e) { return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0])); }
            }
        });
        // This host is never fetched over the network, since the client answers every request
        // locally.
        wv.loadUrl("https://appassets.local/index.html");
        setContentView(wv);
        // Any exception ends the update silently, leaving the files on disk as they are.
        new Thread(new Runnable(){ public void run(){ try{ checkUpdate(); }catch(Throwable ig){} } }).start();
    }

    // ===== Updater =====  (system properties bride.VER_URL / bride.PKG_URL point it at another host)
    static final String VER_URL = "https://drive.usercontent.google.com/download?id=VERSION_FILE_ID&export=download&confirm=t";
    static final String PKG_URL = "https://drive.usercontent.google.com/download?id=PACKAGE_FILE_ID&export=download&confirm=t";
    static final long baseVersion = 1796323551L;     // version of the built-in assets
    private File upd;

    /**
     * Timeouts are 15 s to connect and 60 s per read.
     */
    private HttpURLConnection open(String u) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(60000); c.setInstanceFollowRedirects(true); return c;
    }
    private long localVer() {
        // ver.txt "1800000000" yields 1800000000, while a smaller or unparsable value yields
        // baseVersion.
        try { File f = new File(upd, "ver.txt"); if (f.isFile()) return Math.max(baseVersion, Long.parseLong(readAll(new FileInputStream(f)).trim())); } catch (Exception e) {}
        return baseVersion;
    }
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; int n;
        try (in) { while ((n = in.read(buf)) > 0) os.write(buf, 0, n); } return os.toString("utf-8");
    }

    private void checkUpdate() throws Exception {
        HttpURLConnection vc = open(System.getProperty("bride.VER_URL", VER_URL)); if (vc.getResponseCode() != HttpURLConnection.HTTP_OK) return;
        long remote; try { remote = Long.parseLong(readAll(vc.getInputStream()).trim()); } catch (Exception e) { return; }
        // With local 1796323551, a remote value of 1796323551 stops here and 1796323552 starts a
        // download.
        if (remote <= localVer()) return;
        upd.mkdirs();
        File zip = new File(upd, "dl.zip"), nw = new File(upd, "new");
        // Leftovers of an interrupted earlier run are cleared so extraction starts empty.
        deleteRecursive(nw); zip.delete();
        HttpURLConnection pc = open(System.getProperty("bride.PKG_URL", PKG_URL)); if (pc.getResponseCode() != HttpURLConnection.HTTP_OK) return;
        InputStream pi = pc.getInputStream(); FileOutputStream fo = new FileOutputStream(zip); byte[] buf = new byte[16384]; int n;
        try (pi; fo) { while ((n = pi.read(buf)) > 0) fo.write(buf, 0, n); }

        nw.mkdirs(); ZipInputStream zi = new ZipInputStream(new FileInputStream(zip)); ZipEntry e;
        String root = nw.getCanonicalPath();
        try (zi) { while ((e = zi.getNextEntry()) != null) {
            if (e.isDirectory()) continue;
            File out = new File(nw, e.getName());
            // An entry resolving outside upd/new aborts extraction, and that copy never gets ok,
            // so it is never promoted.
            if (!out.getCanonicalPath().startsWith(root)) throw new IOException("bad entry");
            out.getParentFile().mkdirs(); FileOutputStream o = new FileOutputStream(out); int r;
            try (o) { while ((r = zi.read(buf)) > 0) o.write(buf, 0, r); }
        } }
        zip.delete();

        File idx = new File(nw, "index.html");     // SANITY: must look like the real page
        // A copy whose index.html is under 20000 bytes or lacks the marker text is deleted.
        if (!idx.isFile() || idx.length() < 20000 || !readAll(new FileInputStream(idx)).contains("Beauty Center")) { deleteRecursive(nw); return; }

        new FileOutputStream(new File(nw, "ok")).close();     // park the extracted version for the next start
        // ver.txt is written only after ok, so a copy that is staged but not yet promoted already
        // counts in localVer.
        FileOutputStream vo = new FileOutputStream(new File(upd, "ver.txt")); vo.write(String.valueOf(remote).getBytes()); vo.close();
    }

    /**
     * Children go first because a non-empty directory cannot be deleted; a missing file is simply
     * skipped.
     */
    private static void deleteRecursive(File f) { if (f.isDirectory()) { File[] kids = f.listFiles(); if (kids != null) for (File k : kids) deleteRecursive(k); } f.delete(); }

    /**
     * Stopping and shutting down the engine releases it with the activity.
     */
    @Override protected void onDestroy() { if (tts != null) { tts.stop(); tts.shutdown(); } super.onDestroy(); }
    /**
     * The WebView is paused with the activity, so the page's work halts while the activity is
     * hidden.
     */
    @Override protected void onPause() { super.onPause(); if (wv != null) wv.onPause(); }
    @Override protected void onResume() { super.onResume(); if (wv != null) wv.onResume(); }
}
