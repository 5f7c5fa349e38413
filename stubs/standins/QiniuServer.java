// Stand-in for the Qiniu cloud storage service (a service that can't be had here): it answers what
// the Qiniu SDK asks. GET /v2/query (uc.qbox.me) gives the zone's upload hosts; a multipart form POST
// to / (the upload hosts) with token, key and file checks the upload token's signature and deadline
// against the stand-in account (ACCESS_KEY, SECRET_KEY), stores the file under <dir>/<bucket>/<key>
// and answers {"hash", "key"}; POST /log/... (uplog.qbox.me, the SDK's upload statistics) is taken.
// Bigger files come as the SDK's block upload, each request with "Authorization: UpToken <token>":
// POST /mkblk/<block size> with a block's first chunk, /bput/<ctx>/<offset in block> with its next
// chunks (each answered {"ctx", "crc32", "offset"}, the SDK checking the chunk's CRC32 against it),
// then /mkfile/<file size>[/<name>/<url-safe base64 value>...] with the blocks' ctxs, comma-separated,
// which joins the complete blocks (4 MB each but the last) and stores the file as the form upload does.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class QiniuServer implements HttpHandler {
    public static final String ACCESS_KEY = "standin-ak";
    public static final String SECRET_KEY = "standin-sk";
    private static final String ZONE = "{\"main\":[\"upload.qiniup.com\"],\"backup\":[\"up.qiniup.com\"]}";
    private static final int BLOCK = 4 * 1024 * 1024;
    private final File dir;
    /** The blocks being uploaded by ctx, each of the size that mkblk gave, filled up to its position. */
    private final Map<String, ByteBuffer> blocks = new ConcurrentHashMap<>();

    public QiniuServer(File dir) {
        this.dir = dir;
    }

    /** An upload token of the stand-in account for the bucket, good until deadline (seconds). */
    public static String token(String bucket, long deadline) throws Exception {
        String policy = Base64.getUrlEncoder().encodeToString(("{\"scope\":\"" + bucket + "\",\"deadline\":" + deadline + "}").getBytes(StandardCharsets.UTF_8));
        return ACCESS_KEY + ":" + sign(policy) + ":" + policy;
    }

    private static String sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().add("X-Reqid", UUID.randomUUID().toString());
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/v2/query")) {
            json(exchange, 200, "{\"ttl\":86400,\"up\":{\"acc\":" + ZONE + ",\"src\":" + ZONE + ",\"old_acc\":" + ZONE + ",\"old_src\":" + ZONE + "}}");
        } else if (path.startsWith("/log/")) {
            exchange.getRequestBody().readAllBytes();
            UploadServer.send(exchange, 200, new byte[0]);
        } else if (path.equals("/") && exchange.getRequestMethod().equals("POST")) {
            upload(exchange);
        } else if (path.matches("/(mkblk|bput|mkfile)/.*") && exchange.getRequestMethod().equals("POST")) {
            block(exchange, path.split("/"));
        } else {
            json(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, byte[]> form = multipart(exchange.getRequestBody().readAllBytes(), type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        String bucket = bucket(exchange, form.containsKey("token") ? new String(form.get("token"), StandardCharsets.UTF_8) : "");
        if (bucket == null) {
            return;
        }
        byte[] data = form.get("file");
        if (data == null) {
            json(exchange, 400, "{\"error\":\"file is empty\"}");
            return;
        }
        store(exchange, bucket, form.containsKey("key") ? new String(form.get("key"), StandardCharsets.UTF_8) : null, data);
    }

    /** The bucket that the upload token grants, or null once a bad or out of date token is answered. */
    private static String bucket(HttpExchange exchange, String token) throws IOException {
        String policy;
        long deadline;
        try {
            String[] parts = token.split(":");
            policy = new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8);
            if (!parts[0].equals(ACCESS_KEY) || !parts[1].equals(sign(parts[2]))) {
                throw new SecurityException();
            }
            deadline = Long.parseLong(policy.replaceAll(".*\"deadline\"\\s*:\\s*(\\d+).*", "$1"));
        } catch (Exception e) {
            json(exchange, 401, "{\"error\":\"bad token\"}");
            return null;
        }
        if (deadline < System.currentTimeMillis() / 1000) {
            json(exchange, 401, "{\"error\":\"token out of date\"}");
            return null;
        }
        return policy.replaceAll(".*\"scope\"\\s*:\\s*\"([^\":]*).*", "$1");
    }

    /** mkblk, bput and mkfile of the block upload. */
    private void block(HttpExchange exchange, String[] path) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String bucket = bucket(exchange, authorization.startsWith("UpToken ") ? authorization.substring(8) : "");
        if (bucket == null) {
            return;
        }
        if (path[1].equals("mkfile")) {
            makeFile(exchange, bucket, path, new String(body, StandardCharsets.UTF_8));
            return;
        }
        String ctx = path[2];
        if (path[1].equals("mkblk")) {
            int size = Integer.parseInt(path[2]);
            if (size <= 0 || size > BLOCK) {
                json(exchange, 400, "{\"error\":\"invalid block size\"}");
                return;
            }
            ctx = UUID.randomUUID().toString();
            blocks.put(ctx, ByteBuffer.allocate(size));
        } else if (!blocks.containsKey(ctx) || Integer.parseInt(path[3]) != blocks.get(ctx).position()) {
            json(exchange, 400, "{\"error\":\"invalid ctx or offset\"}");
            return;
        }
        ByteBuffer block = blocks.get(ctx);
        if (body.length == 0 || body.length > block.remaining()) {
            json(exchange, 400, "{\"error\":\"chunk does not fit the block\"}");
            return;
        }
        block.put(body);
        CRC32 crc32 = new CRC32();
        crc32.update(body);
        json(exchange, 200, "{\"ctx\":\"" + ctx + "\",\"crc32\":" + crc32.getValue() + ",\"offset\":" + block.position() + "}");
    }

    private void makeFile(HttpExchange exchange, String bucket, String[] path, String ctxs) throws IOException {
        String key = null;
        for (int i = 3; i + 1 < path.length; i += 2) {
            if (path[i].equals("key")) {
                key = new String(Base64.getUrlDecoder().decode(path[i + 1]), StandardCharsets.UTF_8);
            }
        }
        String[] list = ctxs.split(",");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < list.length; i++) {
            ByteBuffer block = blocks.get(list[i]);
            if (block == null || block.hasRemaining() || (i < list.length - 1 && block.capacity() != BLOCK)) {
                json(exchange, 400, "{\"error\":\"invalid ctx\"}");
                return;
            }
            data.write(block.array());
        }
        if (data.size() != Long.parseLong(path[2])) {
            json(exchange, 400, "{\"error\":\"file size does not match\"}");
            return;
        }
        for (String ctx : list) {
            blocks.remove(ctx);
        }
        store(exchange, bucket, key, data.toByteArray());
    }

    /** Stores the file under <dir>/<bucket>/<key> (its hash when no key) and answers its hash and key. */
    private void store(HttpExchange exchange, String bucket, String key, byte[] data) throws IOException {
        String hash = etag(data);
        key = key != null ? key : hash;
        File file = new File(dir, bucket + "/" + key);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        System.out.println("  qiniu: stored " + file + " (" + data.length + " bytes)");
        json(exchange, 200, "{\"hash\":\"" + hash + "\",\"key\":\"" + key + "\"}");
    }

    /** Qiniu's etag: the SHA-1 of the file (of its 4 MB blocks' SHA-1s when bigger), with a prefix byte. */
    static String etag(byte[] data) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest;
            byte prefix = 0x16;
            if (data.length <= BLOCK) {
                digest = sha1.digest(data);
            } else {
                for (int i = 0; i < data.length; i += BLOCK) {
                    sha1.update(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(data, i, Math.min(data.length, i + BLOCK))));
                }
                digest = sha1.digest();
                prefix = (byte) 0x96;
            }
            byte[] out = new byte[21];
            out[0] = prefix;
            System.arraycopy(digest, 0, out, 1, 20);
            return Base64.getUrlEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The fields of a multipart/form-data body, by name. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> fields = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            fields.put(name, Arrays.copyOfRange(body, headersEnd + 4, next));
            at = next + 2;
        }
        return fields;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void json(HttpExchange exchange, int code, String body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        UploadServer.send(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }
}
