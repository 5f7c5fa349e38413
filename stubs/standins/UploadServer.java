// Stand-in for the upload server behind upload.example (a server that can't be had here). It takes
// a file in chunks posted as a form to /upload/restuploadWithRange.aspx (fileName, Data in base64,
// md5 of the whole file, totalLength, offset, length) and answers {"ResponseCode": 0} while parts are
// missing. Once the file is whole and its MD5 matches, it stores it and answers with the stored
// file's http address, which GET /upload/files/... then serves. A chunk it can't take gets a
// non-zero ResponseCode.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

public class UploadServer implements HttpHandler {
    private final File dir;
    /** Files on their way in, by md5 and name: the bytes so far and which of them came. */
    private final Map<String, byte[]> buffers = new HashMap<>();
    private final Map<String, BitSet> received = new HashMap<>();

    public UploadServer(File dir) {
        this.dir = dir;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("GET") && path.startsWith("/upload/files/")) {
            File file = new File(dir, path.substring("/upload/files/".length()));
            byte[] data = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            send(exchange, data == null ? 404 : 200, data == null ? new byte[0] : data);
            return;
        }
        if (!path.equals("/upload/restuploadWithRange.aspx")) {
            send(exchange, 404, new byte[0]);
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String answer = chunk(form);
        System.out.println("  upload.example: " + form.get("fileName") + " offset " + form.get("offset") + " length " + form.get("length") + " -> " + answer);
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized String chunk(Map<String, String> form) {
        String name = new File(String.valueOf(form.get("fileName"))).getName();
        String md5 = form.get("md5");
        long total, offset, length;
        byte[] data;
        try {
            total = Long.parseLong(form.get("totalLength"));
            offset = Long.parseLong(form.get("offset"));
            length = Long.parseLong(form.get("length"));
            data = Base64.getMimeDecoder().decode(form.get("Data"));
        } catch (RuntimeException e) {
            return answer(1, "参数错误");
        }
        if (md5 == null || !md5.matches("[0-9a-fA-F]{32}") || data.length != length) {
            return answer(2, "数据不符");
        }
        if (offset < 0 || offset + length > total || total > Integer.MAX_VALUE) {
            return answer(3, "范围错误");
        }
        String id = md5 + "/" + name;
        byte[] buffer = buffers.get(id);
        if (buffer == null || buffer.length != total) {
            buffer = new byte[(int) total];
            buffers.put(id, buffer);
            received.put(id, new BitSet());
        }
        System.arraycopy(data, 0, buffer, (int) offset, data.length);
        BitSet got = received.get(id);
        got.set((int) offset, (int) (offset + length));
        if (got.cardinality() < total) {
            return answer(0, null);
        }
        buffers.remove(id);
        received.remove(id);
        try {
            String actual = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(buffer)));
            if (!actual.equalsIgnoreCase(md5)) {
                return answer(4, "MD5校验失败");
            }
            File file = new File(dir, md5.toLowerCase() + "/" + name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), buffer);
            System.out.println("  upload.example: stored " + file + " (" + total + " bytes, MD5 matches)");
            return "{\"ResponseCode\":0,\"Url\":\"http://upload.example/upload/files/" + md5.toLowerCase() + "/" + name + "\"}";
        } catch (Exception e) {
            return answer(5, "保存失败");
        }
    }

    private static String answer(int code, String message) {
        return "{\"ResponseCode\":" + code + (message == null ? "" : ",\"Message\":\"" + message + "\"") + "}";
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
