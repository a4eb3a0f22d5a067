/*
 * Stand-in for the tracking server, for the tests and the example only; it is not the real service.
 * Start it from the project root: java stubs/TrackingServer.java <aesKey>   (port 443 needs root)
 * It serves HTTPS on 127.0.0.1:443 with the self-signed certificate in stubs/tracking-server.p12.
 * For each GET under /app/ it decrypts q (URL-encoded Base64 of AES/CBC/PKCS5Padding, 16 zero bytes IV,
 * the key from its command line), prints "<Host header> <decrypted query string>" and answers 200.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackingServer {
    public static void main(String[] args) throws Exception {
        SecretKeySpec key = new SecretKeySpec(args[0].getBytes(StandardCharsets.UTF_8), "AES");
        char[] password = "tracking".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/tracking-server.p12")) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/app/", exchange -> {
            if ("GET".equals(exchange.getRequestMethod())) {
                String host = exchange.getRequestHeaders().getFirst("Host");
                System.out.println(host + " " + decrypt(key, exchange.getRequestURI().getRawQuery()));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    static String decrypt(SecretKeySpec key, String query) {
        try {
            String q = URLDecoder.decode(query.substring(query.indexOf("q=") + 2), StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[16]));
            return new String(cipher.doFinal(Base64.getDecoder().decode(q)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "(q does not decrypt)";
        }
    }
}
