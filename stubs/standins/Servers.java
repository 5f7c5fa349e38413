// Starts the server stand-ins on this machine: the upload server (upload.example) and the Qiniu
// service (uc.qbox.me, upload.qiniup.com, up.qiniup.com, uplog.qbox.me) on 127.0.0.1:443 (HTTPS,
// with the key in -Dstandins.keystore) and :80 (HTTP), told apart by the Host header, and the
// app's web API on 127.0.0.1:8090. The JVM's hosts file (-Djdk.net.hosts.file) points those hosts
// here and its trust store (-Djavax.net.ssl.trustStore) holds the stand-ins' certificate. Files
// they store go under -Dstandins.dir (default target/standins).
package standins;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Servers {
    public static final String PASSWORD = "changeit";
    public static final File DIR = new File(System.getProperty("standins.dir", "target/standins"));
    private static HttpsServer https;
    private static HttpServer http;
    private static HttpServer api;

    public static synchronized void start() throws Exception {
        if (https != null) {
            return;
        }
        final UploadServer upload = new UploadServer(new File(DIR, "upload"));
        final QiniuServer qiniu = new QiniuServer(new File(DIR, "qiniu"));
        HttpHandler hosts = exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
            (host.startsWith("upload.example") ? upload : qiniu).handle(exchange);
        };
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standins.keystore", "target/standins-tls/server.p12"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", hosts);
        https.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", hosts);
        http.start();
        api = ApiServer.start(8090);
    }

    public static synchronized void stop() {
        if (https != null) {
            https.stop(0);
            http.stop(0);
            api.stop(0);
            https = null;
        }
    }
}
