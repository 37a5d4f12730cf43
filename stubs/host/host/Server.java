/*
 * Stand-in for the maker's servers, which can't be had here: the update server (HTTPS, port 443)
 * answers from the APK files in the folder it is given, laid out as <channel>/<flavour>/*.apk with
 * an optional <name>.txt description beside each, and records each build's package, version code and
 * MD5 when it starts serving the folder, as a release is recorded on upload; the crash-report endpoint (HTTP, port 80) prints
 * and keeps each report it receives. The JVM's hosts file points both host names at this machine.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Scans the given folder two levels down for .apk files, reads each one's package and version code
 * from the first line of aapt's badging output, hashes it with MD5, and keeps these in builds; a
 * build whose line doesn't match is left out. Only the first start call creates the servers: the
 * HTTPS update server takes its key from the trust store named in the system properties, and
 * beside it runs the HTTP crash endpoint. Later calls only swap the folder and builds. An /update
 * query returns the highest recorded version above the caller's for that package, channel and
 * flavour, /files/ paths serve files inside the folder, and crash posts are decoded as form fields
 * into reports.
 */
public class Server {
    /** Each crash report received, its form fields by name. */
    public static final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private static File folder;
    /** Each APK served: its package name, version code and MD5, as recorded when serving began. */
    private static final Map<File, String[]> builds = new LinkedHashMap<>();
    private static boolean started;

    /** Serves the given folder, with the builds in it now, from now on; the servers start on the first call. */
    public static synchronized void start(File updates) throws Exception {
        folder = updates;
        builds.clear();
        for (File apk : files(updates, 2)) {
            if (apk.getName().endsWith(".apk")) {
                Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).start();
                String badging = new BufferedReader(new InputStreamReader(aapt.getInputStream())).readLine();
                Matcher matcher = Pattern.compile("name='([^']*)' versionCode='(\\d+)'").matcher(badging == null ? "" : badging);
                StringBuilder md5 = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(apk.toPath()))) {
                    md5.append(String.format("%02x", b));
                }
                if (matcher.find()) {
                    builds.put(apk, new String[] {matcher.group(1), matcher.group(2), md5.toString()});
                }
            }
        }
        if (started) {
            return;
        }
        started = true;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer updateServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        updateServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        updateServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                answer(exchange);
            }
        });
        updateServer.start();
        HttpServer crashServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        crashServer.createContext("/v1/acra", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                receiveReport(exchange);
            }
        });
        crashServer.start();
        System.out.println("server: update server on https://update-server.example, crash reports on http://crash.reports.example/v1/acra");
    }

    private static void answer(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            System.out.println("server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            if (path.equals("/update")) {
                Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
                send(exchange, 200, findUpdate(query.get("name"), query.get("channel"), query.get("flavour"),
                        Integer.parseInt(query.get("version"))).toString().getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(folder, path.replaceFirst("^/files", "")).getCanonicalFile();
                boolean served = path.startsWith("/files/") && file.isFile() && file.getPath().startsWith(folder.getCanonicalPath());
                send(exchange, served ? 200 : 404, served ? Files.readAllBytes(file.toPath()) : new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    /** The newest recorded APK of that package in <channel>/<flavour> whose version code is above version. */
    private static synchronized JSONObject findUpdate(String name, String channel, String flavour, int version) throws Exception {
        File best = null;
        int bestVersion = version;
        File flavourFolder = new File(folder, channel + "/" + flavour);
        for (Map.Entry<File, String[]> build : builds.entrySet()) {
            int buildVersion = Integer.parseInt(build.getValue()[1]);
            if (build.getKey().getParentFile().equals(flavourFolder) && build.getValue()[0].equals(name) && buildVersion > bestVersion) {
                best = build.getKey();
                bestVersion = buildVersion;
            }
        }
        JSONObject json = new JSONObject().put("update_available", best != null);
        if (best != null) {
            File description = new File(best.getPath().replaceAll("\\.apk$", ".txt"));
            json.put("file", "https://update-server.example/files/" + channel + "/" + flavour + "/" + best.getName())
                    .put("md5", builds.get(best)[2])
                    .put("description", description.isFile() ? new String(Files.readAllBytes(description.toPath()), StandardCharsets.UTF_8).trim() : "");
        }
        return json;
    }

    /** The files under folder, depth folders down (0: its own files). */
    private static List<File> files(File folder, int depth) {
        List<File> found = new ArrayList<>();
        File[] children = folder.listFiles();
        for (File child : children == null ? new File[0] : children) {
            if (depth == 0) {
                found.add(child);
            } else {
                found.addAll(files(child, depth - 1));
            }
        }
        return found;
    }

    private static void receiveReport(HttpExchange exchange) {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> report = form(new String(body, StandardCharsets.UTF_8));
            reports.add(report);
            String trace = report.get("STACK_TRACE");
            System.out.println("server: crash report: APP_VERSION_CODE=" + report.get("APP_VERSION_CODE")
                    + ", STACK_TRACE=" + (trace == null ? null : trace.split("\n")[0]));
            send(exchange, 200, new byte[0]);
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    private static Map<String, String> form(String encoded) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] keyValue = pair.split("=", 2);
            fields.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws Exception {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
