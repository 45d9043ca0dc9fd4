/*
 * Stand-in for the release host updates.example, which cannot be reached here. A small HTTPS
 * server on 127.0.0.1 that serves the files of one folder (the release manifest as
 * application/json, APKs as the package archive type) with the self-signed certificate in
 * stubs/updates-example.p12. stubs/hosts maps updates.example to 127.0.0.1 and
 * stubs/updates-example-trust.p12 makes the JVM trust the certificate.
 *
 * Start, from the project's root: java stubs/releasehost/ReleaseHost.java FOLDER [PORT]
 * (port 443 by default, which needs root).
 */
package releasehost;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReleaseHost {
    private ReleaseHost() {}

    public static HttpsServer start(Path folder, int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Paths.get("stubs/updates-example.p12"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        // The default provider's context: under Robolectric that is Conscrypt, like the client.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);

        Path root = folder.toAbsolutePath().normalize();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(root)
                    || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String name = file.getFileName().toString();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json")
                    ? "application/json" : name.endsWith(".apk")
                    ? "application/vnd.android.package-archive" : "application/octet-stream");
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream output = exchange.getResponseBody()) {
                Files.copy(file, output);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 443);
        System.out.println("Serving " + args[0] + " as https://updates.example");
    }
}
