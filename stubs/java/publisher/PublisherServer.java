package publisher;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the publisher's server: serves the sample issues in stubs/content over HTTP on
 * 127.0.0.1, with Content-Type, Content-Length, ETag, Last-Modified and 304 answers to
 * If-None-Match / If-Modified-Since. A request for X.zip or X.epub with no such file is answered
 * with the folder X zipped on the fly (entries in name order with a fixed time; for an EPUB the
 * "mimetype" entry first and stored), so the bytes and the ETag stay the same. The Content-Type
 * goes by extension; opds.xml is the OPDS feed and a package.xml a Pugpig package.
 *
 * The OPDS feed (opds.xml, hrefs relative to it) maps to the app's Document per atom:entry:
 * atom:id → uuid; dc:issued (dc = http://purl.org/dc/terms/) → issueDate;
 * atom:updated → updatedDate; title → name; summary → description; author/name → author; every atom:category → {scheme, term, label};
 * every atom:link → {rel, type, href}; link rel="http://opds-spec.org/image" → cover image URL;
 * link rel="http://opds-spec.org/acquisition" → source URL (href) and source type (type), free;
 * link rel="http://opds-spec.org/acquisition/buy" → the same, with requiresAuthorisation.
 *
 * Everything in the folder of a "buy" link's href needs an Authorization header that the store
 * of purchases knows (empty by default, so unpaid: 401).
 */
public class PublisherServer {
    public static final String FEED = "opds.xml";
    private static final String BUY = "http://opds-spec.org/acquisition/buy";
    private static final DateTimeFormatter HTTP_DATE =
        DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    private static final Map<String, String> TYPES = Map.of("xml", "application/atom+xml",
        "zip", "application/zip", "manifest", "text/cache-manifest", "html", "text/html",
        "xhtml", "application/xhtml+xml", "epub", "application/epub+zip", "opf", "application/oebps-package+xml",
        "png", "image/png", "css", "text/css", "js", "application/javascript");
    private static final LocalDateTime ZIP_TIME = LocalDateTime.of(2024, 1, 1, 0, 0);

    private final HttpServer server;
    private final Path root;
    private final Set<String> protectedFolders;
    private final Set<String> purchases = Collections.synchronizedSet(new HashSet<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private record Content(byte[] body, long modified) {}

    private PublisherServer(int port) throws IOException {
        root = contentRoot();
        protectedFolders = buyFolders(root.resolve(FEED));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static PublisherServer start(int port) {
        try { return new PublisherServer(port); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public int port() { return server.getAddress().getPort(); }

    public String feedURL() { return "http://127.0.0.1:" + port() + "/" + FEED; }

    public void stop() { server.stop(0); }

    /** Number of requests for a path such as "/opds.xml". */
    public int requestCount(String path) {
        synchronized (requests) {
            return (int) requests.stream().filter(r -> r.startsWith(path + " ")).count();
        }
    }

    /** Every request so far as "path status", e.g. "/covers/pkg.png 304". */
    public List<String> requests() {
        synchronized (requests) { return new ArrayList<>(requests); }
    }

    /**
     * Records a purchase: requests with Basic credentials userid:password may fetch the issues
     * that require authorisation. The publisher's sign-in and receipt endpoints hand these out.
     */
    public void addPurchase(String userid, String password) {
        purchases.add(basic(userid, password));
    }

    private boolean authorised(HttpExchange ex, String path) {
        for (String folder : protectedFolders) {
            if (path.startsWith(folder)) {
                return purchases.contains(ex.getRequestHeaders().getFirst("Authorization"));
            }
        }
        return true;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Headers out = ex.getResponseHeaders();
        Content content = null;
        int status;
        try {
            Path file = root.resolve(path.substring(1)).normalize();
            String answer = path.startsWith("/auth/") ? auth(path.substring(6), query(ex)) : null;
            if (answer != null) {
                content = new Content(answer.getBytes(StandardCharsets.UTF_8), 0);
                out.set("Content-Type", "application/xml");
                status = 200;
            } else if (!file.startsWith(root)) {
                status = 404;
            } else if (!authorised(ex, path)) {
                status = 401;
            } else if ((content = content(file)) == null) {
                status = 404;
            } else {
                String etag = "\"" + Long.toHexString(crc(content.body())) + "-" + content.body().length + "\"";
                out.set("Content-Type", type(path));
                out.set("ETag", etag);
                out.set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(content.modified())));
                status = notModified(ex.getRequestHeaders(), etag, content.modified()) ? 304 : 200;
            }
        } catch (IOException | RuntimeException e) {
            status = 500;
        }
        requests.add(path + " " + status);
        if (status == 200) {
            ex.sendResponseHeaders(200, content.body().length == 0 ? -1 : content.body().length);
            try (OutputStream body = ex.getResponseBody()) {
                body.write(content.body());
            }
        } else {
            ex.sendResponseHeaders(status, -1);
        }
        ex.close();
    }

    // The publisher's sign-in and receipt endpoints (net/auth), answered in the XML the app reads:
    // a token, credentials, or <error status=... message=.../>. Credentials go only to accounts in
    // the store of purchases and to receipts that the store stand-in confirms; a confirmed receipt
    // gets new credentials, which are added to the store of purchases.
    //   sign_in?user=&password=  renew?token=  verify?token=&product=  sign_out?token=
    //   google?sku=&sig=&data=   amazon?user_id=&token=&sku=  (subscription: &product_sku=&subs_sku=)
    private record Account(String user, String basic) {}

    private final Map<String, Account> tokens = new ConcurrentHashMap<>();

    private String auth(String endpoint, Map<String, String> q) {
        switch (endpoint) {
            case "sign_in": {
                String basic = basic(q.get("user"), q.get("password"));
                return purchases.contains(basic) ? token(new Account(q.get("user"), basic)) : error("InvalidCredentials", "Unknown user name or password.");
            }
            case "renew": {
                Account account = tokens.remove(q.getOrDefault("token", ""));
                return account != null ? token(account) : error("InvalidToken", "Please sign in again.");
            }
            case "verify": {
                Account account = tokens.get(q.getOrDefault("token", ""));
                if (account == null) {
                    return error("InvalidToken", "Please sign in again.");
                }
                return "<credentials><header name=\"Authorization\">" + account.basic() + "</header></credentials>";
            }
            case "sign_out":
                tokens.remove(q.getOrDefault("token", ""));
                return "<signedout/>";
            case "google": {
                String data = q.getOrDefault("data", "");
                String product = jsonString(data, "productId"), token = jsonString(data, "purchaseToken");
                boolean bought = product != null && token != null && store.GooglePlayBilling.isOwned(product, token)
                    && (product.equals(q.get("sku")) || data.matches("(?s).*\"autoRenewing\"\\s*:\\s*true.*"));
                return bought ? credentials("google-" + token) : error("InvalidReceipt", "The store does not know this purchase.");
            }
            case "amazon": {
                String sku = q.containsKey("subs_sku") ? q.get("subs_sku") : q.get("sku");
                String bought = store.AmazonAppstore.verifyReceipt(q.get("user_id"), q.getOrDefault("token", ""));
                return bought != null && bought.equals(sku) ? credentials("amazon-" + q.get("token")) : error("InvalidReceipt", "The store does not know this purchase.");
            }
            default:
                return null;
        }
    }

    private String token(Account account) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return "<token value=\"" + token + "\">" + (account.user() == null ? ""
            : "<userinfo scheme=\"http://schema.pugpig.com/custom_analytics/UserID\">" + xml(account.user()) + "</userinfo>") + "</token>";
    }

    private String credentials(String userid) {
        String password = UUID.randomUUID().toString();
        purchases.add(basic(userid, password));
        return "<credentials><userid>" + xml(userid) + "</userid><password>" + password + "</password></credentials>";
    }

    private static String error(String status, String message) {
        return "<error status=\"" + status + "\" message=\"" + message + "\"/>";
    }

    private static String basic(String userid, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((userid + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    private static String jsonString(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /** The query parameters, from the URL or a form POST's body. */
    private static Map<String, String> query(HttpExchange ex) throws IOException {
        String query = ex.getRequestMethod().equals("POST")
            ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : ex.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static Content content(Path file) throws IOException {
        if (Files.isRegularFile(file)) {
            return new Content(Files.readAllBytes(file), Files.getLastModifiedTime(file).toMillis());
        }
        String name = file.getFileName() == null ? "" : file.getFileName().toString();
        boolean epub = name.endsWith(".epub");
        if (!epub && !name.endsWith(".zip")) {
            return null;
        }
        Path folder = file.resolveSibling(name.substring(0, name.lastIndexOf('.')));
        return Files.isDirectory(folder) ? zip(folder, epub) : null;
    }

    private static Content zip(Path folder, boolean epub) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile)
                .sorted(Comparator.comparing((Path p) -> !folder.relativize(p).toString().equals("mimetype"))
                    .thenComparing(p -> folder.relativize(p).toString()))
                .toList();
        }
        long modified = 0;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path f : files) {
                String name = folder.relativize(f).toString().replace('\\', '/');
                byte[] data = Files.readAllBytes(f);
                modified = Math.max(modified, Files.getLastModifiedTime(f).toMillis());
                ZipEntry entry = new ZipEntry(name);
                entry.setTimeLocal(ZIP_TIME);
                if (epub && name.equals("mimetype")) {
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(data.length); entry.setCompressedSize(data.length);
                    entry.setCrc(crc(data));
                }
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return new Content(bytes.toByteArray(), modified);
    }

    private static long crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    private static boolean notModified(Headers request, String etag, long modified) {
        String ifNoneMatch = request.getFirst("If-None-Match");
        String ifModifiedSince = request.getFirst("If-Modified-Since");
        if (ifNoneMatch != null || ifModifiedSince == null) {
            return ifNoneMatch != null && ifNoneMatch.contains(etag);
        }
        try {
            return modified / 1000 * 1000 <= ZonedDateTime.parse(ifModifiedSince, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    private static String type(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.equals(FEED)) {
            return "application/atom+xml;profile=opds-catalog";
        }
        if (name.equals("package.xml")) {
            return "application/pugpigpkg+xml";
        }
        return TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
    }

    /** URL folders ("/issues/x/") of the feed's "buy" acquisition links. */
    private static Set<String> buyFolders(Path feed) {
        Set<String> folders = new HashSet<>();
        try {
            NodeList links = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(feed.toFile()).getElementsByTagName("link");
            for (int i = 0; i < links.getLength(); i++) {
                Element link = (Element) links.item(i);
                if (link.getAttribute("rel").equals(BUY)) {
                    String href = link.getAttribute("href");
                    folders.add("/" + href.substring(0, href.lastIndexOf('/') + 1));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + feed, e);
        }
        return folders;
    }

    /** stubs/content, looked up from the working directory upwards. */
    private static Path contentRoot() {
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path content = dir.resolve("stubs/content");
            if (Files.isDirectory(content)) {
                return content;
            }
        }
        throw new IllegalStateException("stubs/content not found from " + Paths.get("").toAbsolutePath());
    }

    public static void main(String[] args) {
        PublisherServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Publisher stand-in serving " + server.feedURL());
    }
}
