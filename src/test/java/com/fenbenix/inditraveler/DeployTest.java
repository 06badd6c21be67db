/*
 * Tests the IndimobileDeploy plugin against JDK HTTP and HTTPS servers bound to free local ports.
 * serve installs a handler on a server, starts it and remembers it in the server field. It returns
 * the URL without its scheme, so callers add http or https, and stop shuts that last server after
 * each test. The tests cover trust of the app's certificate, download then unpack then redirect,
 * progress during a slow download, and the errors reported.
 */
package com.fenbenix.inditraveler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeployTest {

    private HttpServer server;

    /** Serves body at /, in the given number of chunks with a pause between them. */
    private String serve(HttpServer server, byte[] body, int chunks) throws IOException {
        // Only the last server passed in is kept, so a test that serves twice must stop the
        // earlier one itself.
        this.server = server;
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Ceiling division: 40000 bytes in 4 chunks gives step 10000 and four writes; 10
                // bytes in 3 chunks gives step 4 and writes of 4, 4 and 2.
                int step = (body.length + chunks - 1) / chunks;
                for (int from = 0; from < body.length; from += step) {
                    out.write(body, from, Math.min(step, body.length - from));
                    out.flush();
                    if (chunks > 1) {
                        try {
                            // Each chunk is followed by a pause, so 4 chunks add about 600 ms in
                            // all; a single chunk is written with no pause.
                            Thread.sleep(150);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        });
        server.start();
        return "://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static byte[] zip(String name, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The archive is only complete once the stream is closed, which is why the bytes are taken
        // after the try block.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static PluginResult run(IndimobileDeploy deploy, String action, String args) throws Exception {
        AppTest.Results results = new AppTest.Results();
        assertTrue(deploy.execute(action, new JSONArray(args), results));
        return results.next();
    }

    private static IndimobileDeploy deploy(MainActivity activity) throws Exception {
        return (IndimobileDeploy) AppTest.appView(activity).getPluginManager().getPlugin("IndimobileDeploy");
    }

    @Test
    public void theAppsCertificateIsTrustedOnceTheAppStarts() throws Exception {
        // Resets the process-wide default factory to the JVM's own, so the first connection below
        // uses the default trust settings.
        HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        char[] password = "password".toCharArray();
        KeyStore key = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/localhost.p12")) {
            key.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(key, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        URL url = new URL("https" + serve(https, "ok".getBytes(StandardCharsets.UTF_8), 1));

        // Before the app starts, the server's certificate is expected to be rejected. After
        // AppTest.start the same URL must answer 200, so starting the app changes how HTTPS
        // connections are trusted.
        assertThrows(IOException.class, () -> url.openConnection().getInputStream().close());
        AppTest.start();
        assertEquals(200, ((HttpsURLConnection) url.openConnection()).getResponseCode());
    }

    private void downloadAndExtract(IndimobileDeploy deploy, String content) throws Exception {
        String url = "http" + serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0),
                zip("www/index.html", content), 1);
        assertEquals("true", run(deploy, "download", "[\"www.zip\", \"" + url + "\"]").getStrMessage());
        // The second call, under the empty action name, unpacks the named archive;
        // failuresAreReported expects an unzip error from this call on a missing file.
        assertEquals("true", run(deploy, "", "[\"www.zip\"]").getStrMessage());
    }

    @Test
    public void downloadsExtractsAndRedirectsToTheNewVersion() throws Exception {
        MainActivity activity = AppTest.start();
        IndimobileDeploy deploy = deploy(activity);
        downloadAndExtract(deploy, "first");
        deploy.execute("redirect", new JSONArray("[\"new_version\"]"), new AppTest.Results());
        String loaded = AppTest.lastLoadedUrl(activity);
        // The new version is loaded from a file URL that ends in the entry downloadAndExtract put
        // in the archive.
        assertTrue(loaded, loaded.endsWith("/www/index.html"));
        File index = new File(URI.create(loaded));
        assertEquals("first", new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
        File zip = activity.getFileStreamPath("www.zip");
        // The archive is removed some time after the redirect, so this polls up to 100 times, 50
        // ms apart (5 seconds), before asserting it is gone.
        for (int i = 0; i < 100 && zip.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(zip.exists());

        // serve keeps only the newest server in the field, so without this the first one would be
        // left running after the test.
        server.stop(0);
        downloadAndExtract(deploy, "second");
        assertEquals("second", new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));

        deploy.execute("redirect", new JSONArray("[\"loader\"]"), new AppTest.Results());
        // Redirecting to loader gives the launch URL with ?noconfirm; stored gives back the
        // new-version URL loaded above.
        assertEquals(IndimobileDeploy.LAUNCH_URL + "?noconfirm", AppTest.lastLoadedUrl(activity));
        deploy.execute("redirect", new JSONArray("[\"stored\"]"), new AppTest.Results());
        assertEquals(loaded, AppTest.lastLoadedUrl(activity));
    }

    @Test
    public void aSlowDownloadReportsItsProgress() throws Exception {
        IndimobileDeploy deploy = deploy(AppTest.start());
        String url = "http" + serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0),
                new byte[40000], 4);
        AppTest.Results results = new AppTest.Results();
        deploy.execute("download", new JSONArray("[\"big.zip\", \"" + url + "\"]"), results);

        // Progress arrives as numbers with keepCallback set; results are read until one without
        // keepCallback, which must be the final true.
        PluginResult progress = results.next();
        assertEquals(PluginResult.MESSAGE_TYPE_NUMBER, progress.getMessageType());
        assertTrue(progress.getKeepCallback());
        PluginResult last = progress;
        while (last.getKeepCallback()) {
            last = results.next();
        }
        assertEquals("true", last.getStrMessage());
    }

    @Test
    public void failuresAreReported() throws Exception {
        IndimobileDeploy deploy = deploy(AppTest.start());
        assertEquals("Error: unzip fail", run(deploy, "", "[\"missing.zip\"]").getStrMessage());

        int port;
        // A port opened and then closed has nothing listening on it, so the download is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        PluginResult failed = run(deploy, "download", "[\"x.zip\", \"http://127.0.0.1:" + port + "/\"]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), failed.getStatus());
        assertEquals("Something failed with the download...", failed.getStrMessage());

        // A started server with no contexts answers 404 to every path, and the download must still
        // end in an error; it is kept in the field so stop closes it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        failed = run(deploy, "download", "[\"x.zip\", \"http://127.0.0.1:" + server.getAddress().getPort() + "/\"]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), failed.getStatus());
    }
}
