// CosStubServer: a stand-in for the Tencent COS (object storage) server, for local runs and tests.
// It is NOT the real service: it ignores signatures and credentials and has no ACLs, versions,
// multipart uploads or bucket management (any bucket named by the Host exists, empty at first).
// It does the object-store work for real on a local folder, <data dir>/<bucket>/...
//
// Run: java stubs/CosStubServer.java <port> <data dir>      (JDK 17 only, listens on 127.0.0.1:<port>)
// Reach it from the COS Java SDK (cos_api 5.6.x) with ClientConfig httpProtocol=http,
// httpProxyIp=127.0.0.1, httpProxyPort=<port>: the SDK then sends proxy-style requests such as
// "GET http://<bucket>.cos.<region>.myqcloud.com/<percent-encoded key> HTTP/1.1"; the bucket is the
// first label of the host.
//
// Served: PUT, GET, HEAD and DELETE of an object, GET on the bucket root (list objects).
// Storage: the key is split at '/' and each part is URL-encoded (also '.' and '*'); inner parts
// become directories "<part>.d", the last part a file "<part>.o". So "a/" (a.d/.o), "a" (a.o) and
// "a/b" (a.d/b.o) can all exist side by side.
//
// HTTP is spoken by hand on a ServerSocket rather than com.sun.net.httpserver, because that server
// rewrites header names ("Content-length", "Etag", "X-cos-request-id") and the SDK reads response
// headers from a case-sensitive map ("Content-Length", "ETag", "Last-Modified", "x-cos-request-id").

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class CosStubServer {

    private static final DateTimeFormatter RFC1123 =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter ISO8601 =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** A stored file's size, modification time and MD5 (its ETag). */
    private record Info(long size, FileTime mtime, String etag) {}
    private static Path root;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/CosStubServer.java <port> <data dir>");
            System.exit(2);
        }
        root = Files.createDirectories(Paths.get(args[1])).toAbsolutePath();
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        var pool = Executors.newCachedThreadPool();
        System.out.println("CosStubServer (not the real COS) on 127.0.0.1:" + args[0] + ", data in " + root);
        while (true) {
            Socket socket = server.accept();
            pool.execute(() -> serve(socket));
        }
    }

    /** One request on a connection, and the headers of its answer (sent with their exact names). */
    private static final class Exchange {
        String method;
        URI uri;
        Map<String, String> requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        InputStream body;
        OutputStream out;
        Map<String, String> headers = new LinkedHashMap<>();
        boolean sent;

        /** Sends status and headers, then {@code length} bytes of {@code content} (none if null, as for HEAD). */
        void send(int status, long length, InputStream content) throws IOException {
            sent = true;
            String reason = switch (status) {
                case 200 -> "OK";
                case 204 -> "No Content";
                case 400 -> "Bad Request";
                case 404 -> "Not Found";
                case 405 -> "Method Not Allowed";
                default -> "Internal Server Error";
            };
            StringBuilder h = new StringBuilder("HTTP/1.1 " + status + " " + reason + "\r\n");
            h.append("Date: ").append(RFC1123.format(Instant.now())).append("\r\n");
            headers.forEach((k, v) -> h.append(k).append(": ").append(v).append("\r\n"));
            if (status != 204) {
                h.append("Content-Length: ").append(length).append("\r\n");
            }
            out.write(h.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            if (content != null && content.transferTo(out) != length) {
                throw new IOException("body length differs from the Content-Length sent");
            }
            out.flush();
        }
    }

    /** Reads requests from one keep-alive connection until it closes; errors just close it. */
    private static void serve(Socket socket) {
        try (socket) {
            socket.setSoTimeout(300_000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            for (String line = readLine(in); line != null; line = readLine(in)) {
                if (line.isEmpty()) {
                    continue;
                }
                Exchange ex = new Exchange();
                String[] request = line.split(" ");
                ex.method = request[0];
                ex.uri = URI.create(request[1]);
                for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                    int colon = h.indexOf(':');
                    if (colon > 0) {
                        ex.requestHeaders.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
                    }
                }
                ex.body = limited(in, Long.parseLong(ex.requestHeaders.getOrDefault("Content-Length", "0")));
                ex.out = out;
                handle(ex);
                ex.body.transferTo(OutputStream.nullOutputStream()); // the rest of an unread body
                if (!ex.sent || "close".equalsIgnoreCase(ex.requestHeaders.get("Connection"))
                        || !line.endsWith("HTTP/1.1")) {
                    return;
                }
            }
        } catch (IOException | RuntimeException e) {
            // broken or malformed connection: it is closed
        }
    }

    private static void handle(Exchange ex) {
        String requestId = UUID.randomUUID().toString();
        ex.headers.put("x-cos-request-id", requestId);
        try {
            String host = ex.uri.getHost() != null ? ex.uri.getHost() : ex.requestHeaders.get("Host");
            String bucket = host == null ? "" : host.split("[.:]", 2)[0];
            if (!bucket.matches("[a-z0-9][a-z0-9-]*")) {
                error(ex, 400, "InvalidBucketName", "No valid bucket name in host '" + host + "'.", requestId);
                return;
            }
            // The SDK drops one leading '/' of the key and sends "/" + key, percent-encoded.
            String key = ex.uri.getPath() == null || ex.uri.getPath().isEmpty() ? "" : ex.uri.getPath().substring(1);
            if (key.isEmpty()) {
                if (ex.method.equals("GET")) {
                    list(ex, bucket, query(ex.uri.getRawQuery()));
                } else {
                    error(ex, 405, "MethodNotAllowed", "Only listing is supported on a bucket.", requestId);
                }
                return;
            }
            Path file = file(bucket, key);
            switch (ex.method) {
                case "PUT" -> put(ex, file);
                case "GET", "HEAD" -> get(ex, file, requestId);
                case "DELETE" -> {
                    Files.deleteIfExists(file);
                    ex.send(204, 0, null);
                }
                default -> error(ex, 405, "MethodNotAllowed", "Method " + ex.method + " is not supported.", requestId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (!ex.sent) {
                try {
                    error(ex, 500, "InternalError", String.valueOf(e), requestId);
                } catch (IOException ignored) {
                    // the connection is gone
                }
            }
        }
    }

    private static void put(Exchange ex, Path file) throws Exception {
        Files.createDirectories(file.getParent());
        // Written to a temporary file ("~...part": never the name of a stored key), then moved in place.
        Path tmp = Files.createTempFile(file.getParent(), "~", ".part");
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The request's Content-MD5 is not checked here, unlike COS, which refuses a body that
            // does not match it.
            Files.copy(new DigestInputStream(ex.body, md5), tmp, StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            ex.headers.put("ETag", "\"" + HexFormat.of().formatHex(md5.digest()) + "\"");
            ex.send(200, 0, null);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    private static void get(Exchange ex, Path file, String requestId) throws Exception {
        boolean head = ex.method.equals("HEAD");
        // Range and conditional headers are ignored here, so the whole object always comes back
        // with 200. COS answers them with 206, 304 or 412.
        try (InputStream in = Files.newInputStream(file)) {
            Info info = info(file);
            // The stub keeps neither the Content-Type nor the x-cos-meta-* headers sent with the
            // PUT, unlike COS, which stores both and returns them on GET and HEAD.
            ex.headers.put("Content-Type", "application/octet-stream");
            ex.headers.put("Last-Modified", RFC1123.format(info.mtime().toInstant()));
            ex.headers.put("ETag", "\"" + info.etag() + "\"");
            ex.send(200, info.size(), head ? null : in);
        } catch (NoSuchFileException e) {
            if (head) {
                ex.send(404, 0, null); // an answer to HEAD has no body
            } else {
                error(ex, 404, "NoSuchKey", "The specified key does not exist.", requestId);
            }
        }
    }

    private static void list(Exchange ex, String bucket, Map<String, String> q) throws Exception {
        String prefix = q.getOrDefault("prefix", "");
        String delimiter = q.getOrDefault("delimiter", "");
        String marker = q.getOrDefault("marker", "");
        int maxKeys = Math.min(1000, Integer.parseInt(q.getOrDefault("max-keys", "1000")));
        boolean url = "url".equals(q.get("encoding-type"));

        Path dir = root.resolve(bucket);
        List<String> keys = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                files.filter(p -> p.getFileName().toString().endsWith(".o") && Files.isRegularFile(p))
                        .map(p -> key(dir.relativize(p)))
                        .filter(k -> k.startsWith(prefix) && compare(k, marker) > 0)
                        .forEach(keys::add);
            }
        }
        keys.sort(CosStubServer::compare);

        StringBuilder contents = new StringBuilder();
        StringBuilder prefixes = new StringBuilder();
        String last = null;
        String lastPrefix = null;
        int count = 0;
        boolean truncated = false;
        String owner = xml(bucket.substring(bucket.lastIndexOf('-') + 1)); // the APPID part of the bucket
        for (String k : keys) {
            int i = delimiter.isEmpty() ? -1 : k.indexOf(delimiter, prefix.length());
            String common = i < 0 ? null : k.substring(0, i + delimiter.length());
            if (common != null && (common.equals(lastPrefix) || compare(common, marker) <= 0)) {
                continue; // rolled up into a common prefix already returned
            }
            Info info = null;
            if (common == null) {
                try {
                    info = info(file(bucket, k));
                } catch (NoSuchFileException e) {
                    continue; // deleted meanwhile
                }
            }
            if (count++ == maxKeys) {
                truncated = true;
                break;
            }
            if (common != null) {
                prefixes.append("<CommonPrefixes><Prefix>").append(enc(common, url)).append("</Prefix></CommonPrefixes>");
                last = lastPrefix = common;
            } else {
                contents.append("<Contents><Key>").append(enc(k, url)).append("</Key><LastModified>")
                        .append(ISO8601.format(info.mtime().toInstant())).append("</LastModified><ETag>&quot;")
                        .append(info.etag()).append("&quot;</ETag><Size>").append(info.size())
                        .append("</Size><Owner><ID>").append(owner).append("</ID><DisplayName>").append(owner)
                        .append("</DisplayName></Owner><StorageClass>STANDARD</StorageClass></Contents>");
                last = k;
            }
        }
        send(ex, 200, "<?xml version='1.0' encoding='utf-8' ?>\n<ListBucketResult><Name>" + xml(bucket) + "</Name>"
                + (url ? "<EncodingType>url</EncodingType>" : "")
                + "<Prefix>" + enc(prefix, url) + "</Prefix><Marker>" + enc(marker, url) + "</Marker>"
                + "<MaxKeys>" + maxKeys + "</MaxKeys><Delimiter>" + enc(delimiter, url) + "</Delimiter>"
                + "<IsTruncated>" + truncated + "</IsTruncated>"
                + (truncated ? "<NextMarker>" + enc(last == null ? marker : last, url) + "</NextMarker>" : "")
                + contents + prefixes + "</ListBucketResult>");
    }

    private static Info info(Path file) throws Exception {
        BasicFileAttributes a = Files.readAttributes(file, BasicFileAttributes.class);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        try (InputStream in = new DigestInputStream(Files.newInputStream(file), md5)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        return new Info(a.size(), a.lastModifiedTime(), HexFormat.of().formatHex(md5.digest()));
    }

    private static Path file(String bucket, String key) {
        String[] parts = key.split("/", -1);
        Path p = root.resolve(bucket);
        for (int i = 0; i < parts.length; i++) {
            String name = URLEncoder.encode(parts[i], StandardCharsets.UTF_8).replace(".", "%2E").replace("*", "%2A");
            p = p.resolve(name + (i == parts.length - 1 ? ".o" : ".d"));
        }
        return p;
    }

    private static String key(Path relative) {
        StringJoiner key = new StringJoiner("/");
        for (Path part : relative) {
            String name = part.toString();
            key.add(URLDecoder.decode(name.substring(0, name.length() - 2), StandardCharsets.UTF_8));
        }
        return key.toString();
    }

    /** COS orders keys by their UTF-8 bytes. */
    private static int compare(String a, String b) {
        return Arrays.compareUnsigned(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    /** A value in a listing: URL-encoded as COS does for encoding-type=url, else XML-escaped. */
    private static String enc(String s, boolean url) {
        return url ? URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A")
                .replace("%7E", "~") : xml(s);
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static void error(Exchange ex, int status, String code, String message, String requestId)
            throws IOException {
        send(ex, status, "<?xml version='1.0' encoding='utf-8' ?>\n<Error><Code>" + code + "</Code><Message>"
                + xml(message) + "</Message><Resource>" + xml(String.valueOf(ex.uri))
                + "</Resource><RequestId>" + requestId + "</RequestId></Error>");
    }

    private static void send(Exchange ex, int status, String xmlBody) throws IOException {
        byte[] body = xmlBody.getBytes(StandardCharsets.UTF_8);
        ex.headers.put("Content-Type", "application/xml");
        ex.send(status, body.length, new ByteArrayInputStream(body));
    }

    /** A line ending in LF or CRLF (read as ISO-8859-1), or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return line.length() == 0 ? null : line.toString();
            }
            line.append((char) c);
        }
        return line.toString().endsWith("\r") ? line.substring(0, line.length() - 1) : line.toString();
    }

    /** The next {@code length} bytes of {@code in}. */
    private static InputStream limited(InputStream in, long length) {
        return new InputStream() {
            long left = length;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (left <= 0) {
                    return -1;
                }
                int n = in.read(b, off, (int) Math.min(len, left));
                if (n < 0) {
                    throw new EOFException("request body ended early");
                }
                left -= n;
                return n;
            }
        };
    }
}
