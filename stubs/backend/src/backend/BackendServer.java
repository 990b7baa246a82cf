// Replacement of the app's REST backend, for running and testing the app here: the HTTP (port 80) and
// HTTPS (port 443) server on 127.0.0.1 that answers every host name of stubs/hosts, serves the seed
// pictures at /images/ and the uploaded ones at /uploads/, and hands the API calls to Api.
// Run it alone as README.md tells; a test's JVM calls BackendServer.ensureStarted().
// Files are found under the folder "stubs" of the working directory, or the System property raskils.stubs.
package backend;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {
    /** System property that marks the backend as started in this JVM, whatever the class loader. */
    private static final String STARTED = "raskils.backend.started";
    /** System property of a backend started by ensureStarted. */
    private static final String CHILD = "raskils.backend.child";
    private static final char[] PASSWORD = "raskils".toCharArray();

    private final Store store;
    private final Api api;

    private BackendServer(Store store) {
        this.store = store;
        this.api = new Api(store);
    }

    public static void main(String[] args) throws Exception {
        if (!start()) {
            System.exit(1);
        }
        if (Boolean.getBoolean(CHILD)) {
            // started by ensureStarted: ends when the JVM that started it does (its input closes)
            Thread watch = new Thread(() -> {
                try {
                    while (System.in.read() != -1) { }
                } catch (IOException e) {
                    // ended all the same
                }
                System.exit(0);
            });
            watch.setDaemon(true);
            watch.start();
        }
        System.out.println("Raskils backend up: http://127.0.0.1:80 and https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    /**
     * Starts the backend once per JVM, also when called from several class loaders, as a process of its own
     * (the app's host, Robolectric, changes the TLS of the JVM it runs in), ended with this JVM. When port 80
     * is already taken (e.g. by a backend run alone) it uses that one.
     */
    public static synchronized void ensureStarted() {
        if (System.getProperties().putIfAbsent(STARTED, "starting") != null) {
            for (int i = 0; i < 300 && "starting".equals(System.getProperty(STARTED)); i++) {
                sleep();
            }
            return;
        }
        try {
            if (!listening()) {
                Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                        "-cp", System.getProperty("java.class.path"), "-D" + CHILD + "=true", BackendServer.class.getName())
                        .redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
                Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
                for (int i = 0; i < 300 && !listening(); i++) {
                    if (!server.isAlive()) throw new IllegalStateException("The backend did not start");
                    sleep();
                }
            } else {
                System.out.println("Raskils backend: port 80 is taken, using the backend already running there");
            }
        } catch (IOException e) {
            throw new IllegalStateException("The backend did not start", e);
        } finally {
            System.setProperty(STARTED, "up");
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 80)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts both servers; false when port 80 is already taken. */
    private static boolean start() throws Exception {
        Path dir = Paths.get(System.getProperty("raskils.stubs", "stubs"), "backend");
        BackendServer backend = new BackendServer(new Store(dir));
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "raskils-backend");
            t.setDaemon(true);
            return t;
        });
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        } catch (BindException e) {
            System.out.println("Raskils backend: port 80 is taken, using the backend already running there");
            return false;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("keystore.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", backend::handle);
            s.setExecutor(pool);
            s.start();
        }
        return true;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            String lower = path.toLowerCase(Locale.ROOT);
            if (lower.startsWith("/images/") || lower.startsWith("/uploads/")) {
                sendFile(ex, (lower.startsWith("/images/") ? store.images : store.uploads)
                        .resolve(path.substring(path.lastIndexOf('/') + 1)));
                return;
            }
            int status = 200;
            Object answer;
            try {
                synchronized (store) {
                    answer = api.handle(ex.getRequestMethod(), path, query(ex.getRequestURI().getRawQuery()), body,
                            ex.getRequestHeaders().getFirst("Content-Type"));
                }
                if (answer == null) {
                    status = 404;
                    answer = "Not found: " + ex.getRequestMethod() + " " + path;
                }
            } catch (Api.Fail f) {
                status = f.status;
                answer = f.json != null ? f.json : f.getMessage();
            } catch (RuntimeException e) {
                status = 400;
                answer = "Bad request: " + e;
            }
            boolean json = answer instanceof JsonElement;
            send(ex, status, json ? "application/json; charset=utf-8" : "text/plain; charset=utf-8",
                    answer.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void sendFile(HttpExchange ex, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Query parameters; only %XX is decoded, since the app does not encode ("+" stays "+"). */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq).toLowerCase(Locale.ROOT), percentDecode(pair.substring(eq + 1)));
                }
            }
        }
        return q;
    }

    private static String percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
