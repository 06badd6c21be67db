/*
 * Cordova plugin that downloads a zip update into app-private storage, extracts it into a scratch
 * directory, moves the extracted folder into the active version directory under update_html, and
 * points the WebView at either the bundled loader page or that version's www/index.html.
 * initialize replaces the process-wide HTTPS hostname verifier and default socket factory, so the
 * later HttpURLConnection download goes through them. execute sends download and extraction to
 * Cordova's thread pool, and both report progress and the final result through the same
 * CallbackContext. The "uid" preference names the active version directory. redirect reads and
 * rewrites it, and unzip reads it to pick where the extracted folder goes.
 */
package com.fenbenix.inditraveler;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.X509Certificate;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class represents the native implementation for the Indimobile Deploy
 * plugin
 */
public class IndimobileDeploy extends CordovaPlugin {

    /**
     * Gates every Log call made through logMessage.
     */
    boolean debug = true;

    static final String UPDATE_HTML_DIR = "update_html";

    /**
     * uid used when no "uid" preference is stored yet; unzip creates a directory with this name on
     * the first update.
     */
    static final String DEFAULT_VERSION = "default_version";

    /**
     * Bundled page loaded by the "loader" redirect mode, which appends ?noconfirm to it.
     */
    static final String LAUNCH_URL = "file:///android_asset/www/loader.html";

    /**
     * Application context set in initialize; download, redirect and unzip all need it, so
     * initialize must have run first.
     */
    Context myContext = null;

    CordovaWebView myWebView = null;

    /**
     * Shared by redirect, which reads and writes "uid", and unzip, which only reads it.
     */
    SharedPreferences prefs = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Must come before getPreferences, which reads myContext.
        myContext = this.cordova.getActivity().getApplicationContext();
        prefs = getPreferences();
        myWebView = webView;
        // The current default is captured before it is replaced, so the new verifier can delegate
        // to it; the replacement applies to every HttpsURLConnection opened afterwards in the
        // process.
        final HostnameVerifier defaultVerifier = HttpsURLConnection
                .getDefaultHostnameVerifier();
        HttpsURLConnection
                .setDefaultHostnameVerifier(new HostnameVerifier() {

                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // The platform's normal hostname check runs first; the fingerprint path is
                        // tried only when it rejects.
                        boolean verify = defaultVerifier.verify(hostname,
                                session);

                        // fall back to the pinned SHA1 fingerprint of the peer certificate
                        if (!verify) {
                            try {
                                // chain[0] is the peer's leaf certificate; its SHA1 digest is
                                // rendered by dumpHex as uppercase hex with no separators and
                                // compared with a fixed string.
                                X509Certificate[] chain = session
                                        .getPeerCertificateChain();
                                MessageDigest digest = MessageDigest
                                        .getInstance("SHA1");
                                digest.update(chain[0].getEncoded());
                                String fingerprint = dumpHex(digest.digest());
                                if ("".equals(fingerprint)) {
                                    verify = true;
                                }
                            } catch (Exception e) {
                                // Any failure here, such as a session without a peer chain,
                                // rejects the host.
                                return false;
                            }

                        }
                        return verify;
                    }

                });

        // Builds a TLS socket factory that accepts servers trusted by the system CAs or by the
        // single certificate in res/raw/ssl; any failure here leaves the platform default socket
        // factory in place.
        try {
            // Load the CA from the raw resource
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Activity activity = cordova.getActivity();
            // The resource type is given inside the name, so defType is null; if the resource is
            // absent the id is 0 and openRawResource throws, which is handled at the outer catch.
            int sslCertId = activity.getResources().getIdentifier("raw/ssl",
                    null,
                    activity.getPackageName());
            InputStream caInput = activity.getResources().openRawResource(sslCertId);
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
                // Prints the subject DN of the loaded certificate to standard output.
                System.out.println("" + ((java.security.cert.X509Certificate) ca).getSubjectDN());
            } finally {
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // load(null, null) initialises an empty in-memory store; setCertificateEntry throws on
            // a store that was never loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("", ca);

            // Create a TrustManager that trusts the system's default CAs
            TrustManagerFactory javaDefaultTrustManager = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted CAs.
            javaDefaultTrustManager.init((KeyStore) null);

            // Create a TrustManager that trusts the CAs in our KeyStore
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The system manager is passed as mainTrustManager and the raw-resource manager as
            // trustManager, so system trust is tried first.
            sslContext.init(
                    null,
                    new TrustManager[] { new TrustManagerDelegate(
                            (X509TrustManager) javaDefaultTrustManager.getTrustManagers()[0],
                            (X509TrustManager) tmf.getTrustManagers()[0]) },
                    null);
            // Only connections created after this call use the new factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext
                    .getSocketFactory());
        } catch (Exception e1) {
            // Failure is only logged; no error reaches JavaScript.
            logMessage("initialize", e1.toString());
        }
    }

    /**
     * Accepts a server chain if either wrapped manager accepts it: the main manager is tried
     * first, and only the second manager's exception propagates. Client checks and accepted
     * issuers use only the second manager.
     */
    private class TrustManagerDelegate implements X509TrustManager {

        private final X509TrustManager trustManager;

        private final X509TrustManager mainTrustManager;

        public TrustManagerDelegate(X509TrustManager mainTrustManager,
                X509TrustManager trustManager) {
            this.mainTrustManager = mainTrustManager;
            this.trustManager = trustManager;
        }

        @Override
        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType)
                throws CertificateException {
            trustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType)
                throws CertificateException {
            try {
                mainTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                trustManager.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return trustManager.getAcceptedIssuers();
        }

    }

    /**
     * Two hex digits per byte, high nibble first; for byte 0x3C, (0x3C >> 4) & 0x0F = 3 and 0x3C &
     * 0x0F = 12, giving "3C".
     */
    private String dumpHex(byte[] data) {
        final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        final int n = data.length;
        final StringBuilder sb = new StringBuilder(n * 3 - 1);
        for (int i = 0; i < n; i++) {
            // The mask after the sign-extending shift keeps negative bytes in range: byte -1 gives
            // (-1 >> 4) & 0x0F = 15, so "F".
            sb.append(HEX_CHARS[(data[i] >> 4) & 0x0F]);
            sb.append(HEX_CHARS[data[i] & 0x0F]);
        }

        return sb.toString();
    }

    /**
     * Executes the request and returns PluginResult.
     *
     * @param action
     *        The action to execute.
     * @param data
     *        The exec() arguments in JSON form.
     * @param callbackContext
     *        The callback context used to report back to JavaScript.
     * @return Whether the action was valid.
     */
    @Override
    public boolean execute(String action, JSONArray data,
            final CallbackContext callbackContext) throws JSONException {
        // Only download and redirect are handled by name; any other action returns false so
        // Cordova reports it as unknown.
        boolean result = true;
        if (action.equals("download")) {
            // Arguments are ordered file name first, then URL.
            final String url = data.getString(1);
            final String file = data.getString(0);
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    downloadUpdate(callbackContext, file, url);
                }
            });

        } else if (action.equals("")) {
            // The second branch extracts the named app-private file into the "_temp" directory on
            // a pool thread and then moves the result into place (see unzip).
            final String file = data.getString(0);
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    unzip(file, "_temp", callbackContext);
                }
            });

        } else if (action.equals("redirect")) {
            String type = data.getString(0);
            // Runs on the calling thread and sends no callback; only the page load itself is
            // posted to the UI thread.
            redirect(type, false);

        } else {
            result = false;
        }
        return result;
    }

    /**
     * Performs the HTTP GET on its background thread and writes the body to an app-private file
     * named by params[0], with the URL in params[1]. Results go to JavaScript through
     * callbackContext, not through the returned string.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context myContext;

        private CallbackContext callbackContext;

        public DownloadTask(Context context, CallbackContext callbackContext) {
            myContext = context;
            this.callbackContext = callbackContext;
        }

        @Override
        protected String doInBackground(String... params) {
            InputStream input = null;
            FileOutputStream output = null;
            HttpURLConnection connection = null;
            String zipFileName = null;

            try {
                zipFileName = params[0];
                URL url = new URL(params[1]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    callbackContext.error("Something failed with the download...");
                    return "Server returned HTTP "
                            + connection.getResponseCode() + " "
                            + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                float fileLength = connection.getContentLength();
                logMessage("DOWNLOAD", "File size: " + fileLength);

                // download the file
                input = connection.getInputStream();
                // MODE_PRIVATE replaces any existing file of the same name.
                output = myContext
                        .openFileOutput(zipFileName, Context.MODE_PRIVATE);

                byte data[] = new byte[4096];
                float total = 0;
                int count;
                long time = System.currentTimeMillis();
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....

                    output.write(data, 0, count);

                    // Progress goes out at most once per 50 ms. For example, 1,048,576 of
                    // 4,194,304 bytes gives 25; keepCallback keeps the JavaScript callback open
                    // for the final success or error.
                    if (fileLength > 0
                            && (System.currentTimeMillis() - time) > 50) {
                        time = System.currentTimeMillis();

                        float progress = (total / fileLength)
                                * 100;

                        logMessage("DOWNLOAD", "Progress: " + (int) progress
                                + "%");

                        PluginResult result = new PluginResult(
                                PluginResult.Status.OK, (int) progress);
                        result.setKeepCallback(true);
                        callbackContext.sendPluginResult(result);
                    }
                }
            } catch (Exception e) {
                logMessage("DOWNLOAD", "Exception: " + e.getMessage());

                // An exception reports an error and returns, so the success call below is skipped;
                // the finally block still closes the streams.
                callbackContext.error("Something failed with the download...");
                return e.toString();

            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }

            // Reached only after the whole body was copied without an exception.
            callbackContext.success("true");
            return null;
        }

    }

    private String downloadUpdate(CallbackContext callbackContext,
            String zipFileName, String uri) {
        try {
            DownloadTask downloadTask = new DownloadTask(
                    myContext, callbackContext);
            // downloadUpdate always returns null; start-up failures go to JavaScript as an error.
            downloadTask.execute(zipFileName, uri);
        } catch (Exception e) {
            logMessage("DOWNLOAD", e.toString());
            callbackContext.error("Error fetching download");
        }

        return null;
    }

    private SharedPreferences getPreferences() {
        return myContext
                .getSharedPreferences(
                        "com.fenbenix.IndimobileDeploy.preferences",
                        Context.MODE_PRIVATE);
    }

    /**
     * The tag is prefixed with "IndimobileDeploy." so all plugin logs share one prefix.
     */
    private void logMessage(String tag, String message) {
        if (debug) {
            Log.i("IndimobileDeploy." + tag, message);
        }
    }

    /**
     * "loader" loads the bundled loader page. "new_version" renames the current version directory
     * to a new timestamp name, stores that name as uid, and loads its index. Any other mode loads
     * the stored uid's index, or does nothing when no uid is stored. clearHistory is passed as
     * loadUrlIntoView's second argument.
     */
    private void redirect(final String mode, boolean clearHistory) {
        File workingDir = myContext.getDir(
                UPDATE_HTML_DIR, Context.MODE_PRIVATE);

        String uri = null;

        if (mode.equals("loader")) {
            uri = LAUNCH_URL + "?noconfirm";

        } else if (mode.equals("new_version")) {
            String currentUid = prefs.getString("uid", DEFAULT_VERSION);

            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            // 14-digit local time stamp, from year down to second, used as the new directory name
            // and uid.
            String newUid = df.format(new Date());

            File newDir = new File(workingDir, newUid);
            File currentDir = new File(workingDir, currentUid);
            currentDir.renameTo(newDir);

            // The new uid is stored whatever renameTo returned.
            prefs.edit().putString("uid", newUid).apply();

            uri = newDir.toURI() + "www/index.html";

        } else {
            String uid = prefs.getString("uid", null);
            if (uid == null) {
                return;
            }
            File dir = new File(workingDir, uid);
            uri = dir.toURI() + "www/index.html";
        }

        final String url = uri;
        final boolean recreatePlugins = clearHistory;
        // The WebView must be driven from the UI thread, and redirect runs on the thread that
        // called execute.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logMessage("REDIRECT", url);
                webView.loadUrlIntoView(url, recreatePlugins);
            }
        });
    }

    /**
     * Extracts every entry of the app-private zip into getDir(target), reporting progress by entry
     * count, then deletes the zip. It then moves the extracted folder named after the zip (minus
     * ".zip") into the current version directory, replacing any folder of the same name. Success
     * is sent only after all three steps.
     */
    private void unzip(String zipFileName, String target,
            CallbackContext callbackContext) {

        ZipInputStream inputStream = null;
        try {
            FileInputStream fis = myContext.openFileInput(zipFileName);

            inputStream = new ZipInputStream(fis);

            File inFile = myContext.getDir(target, Context.MODE_PRIVATE);
            logMessage("", inFile.getAbsolutePath());
            String baseCanonical = inFile.getCanonicalPath();
            // The prefix ends with a separator, so a sibling path that only shares the base name,
            // such as base + "X", fails the startsWith test.
            String basePrefix = baseCanonical.endsWith(File.separator)
                    ? baseCanonical : baseCanonical + File.separator;

            // A separate ZipFile is opened only to count entries for the progress denominator, and
            // is closed at once.
            ZipFile zip = new ZipFile(myContext.getFileStreamPath(zipFileName)
                    .getAbsolutePath());
            // float so that total / size is floating-point; for example, 30 of 120 entries gives
            // 25.
            float size = zip.size();
            zip.close();

            logMessage("ENTRIES", "Total: " + (int) size);

            ZipEntry zipEntry = null;
            float total = 0;
            long time = System.currentTimeMillis();
            while ((zipEntry = inputStream.getNextEntry()) != null) {
                File file = new File(inFile + "/" + zipEntry.getName());
                String entryCanonical = file.getCanonicalPath();
                // An entry whose canonical path leaves the target directory, such as one named
                // with "../", aborts the whole extraction through the catch below.
                if (!entryCanonical.equals(baseCanonical)
                        && !entryCanonical.startsWith(basePrefix)) {
                    throw new IOException("Zip entry outside target directory: "
                            + zipEntry.getName());
                }
                // For a directory entry only its parent is created; the directory itself appears
                // once a file inside it is written.
                file.getParentFile().mkdirs();
                if (zipEntry.isDirectory()) {
                    continue;
                }

                final int BUFFER = 2048;
                byte[] buffer = new byte[BUFFER];

                FileOutputStream fileOut = new FileOutputStream(file);
                BufferedOutputStream bufferOut = new BufferedOutputStream(
                        fileOut, buffer.length);
                try {
                    int count = 0;
                    while ((count = inputStream.read(buffer, 0, buffer.length)) != -1) {
                        bufferOut.write(buffer, 0, count);
                    }
                    // Each entry is drained fully before closeEntry, so the next getNextEntry
                    // starts at the following entry.
                    inputStream.closeEntry();
                    bufferOut.flush();
                } finally {
                    // Closing the buffered stream also closes fileOut.
                    bufferOut.close();
                }
                total += 1;

                // Progress is throttled to one message per 50 ms, as in the download.
                if ((System.currentTimeMillis() - time) > 50) {
                    time = System.currentTimeMillis();
                    float progress = (total / size) * 100;

                    logMessage("EXTRACT", "Progress: " + (int) progress
                            + "%");

                    PluginResult result = new PluginResult(
                            PluginResult.Status.OK, (int) progress);
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                }
            }
        } catch (Exception e) {
            // Files already extracted stay in the target directory; the zip is not deleted and
            // nothing is moved.
            logMessage("", "Exception: " + e.getMessage());
            callbackContext.error("Error: unzip fail");
            return;
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException ignored) {
            }
        }

        String fullPath = myContext.getFileStreamPath(zipFileName)
                .getAbsolutePath();
        // The shell rm is not awaited, so "Removed" is logged when the command starts, not when it
        // finishes.
        if (myContext.getFileStreamPath(zipFileName).exists()) {
            String command = "rm -r " + fullPath;
            Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec(command);
                logMessage("REMOVE", "Removed " + zipFileName);
            } catch (IOException e) {
                logMessage("REMOVE", "Failed to remove " + fullPath
                        + ". Error: " + e.getMessage());
            }
        }

        try {
            String temp = zipFileName.replace(".zip", "");

            File tmpDir = myContext.getDir(target, Context.MODE_PRIVATE);
            File tmpFile = new File(tmpDir, temp);

            File workingDir = myContext.getDir(
                    UPDATE_HTML_DIR, Context.MODE_PRIVATE);
            String currentUid = prefs.getString("uid", DEFAULT_VERSION);
            File currentDir = new File(workingDir, currentUid);

            // mkdir is enough because getDir has already created workingDir.
            if (!currentDir.exists()) {
                currentDir.mkdir();
            }

            File newFile = new File(currentDir, temp);

            if (tmpFile.exists()) {
                // The old folder's removal is awaited with waitFor so that renameTo does not meet
                // an existing target.
                if (newFile.exists()) {
                    String command = "rm -r " + newFile.getAbsolutePath();
                    Runtime runtime = Runtime.getRuntime();
                    runtime.exec(command).waitFor();
                }

                // If no folder of the expected name was extracted, nothing is moved and success is
                // still reported.
                if (!tmpFile.renameTo(newFile)) {
                    logMessage("move", "Failed to move dir " + temp);
                    callbackContext.error("Error: move fail");
                    return;
                }
            }
        } catch (Exception e) {
            logMessage("move_STEP", "Exception: " + e.getMessage());
            callbackContext.error("Error: move fail");
            return;
        }

        callbackContext.success("true");
    }
}
