// Stand-in for the labo's REST server (under <labo url>/cxf/6.0/), which can't be had here: see README.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands for a labo's REST server (under /cxf/6.0/) as the app's REST DAOs call it: Basic auth
 * against the labo's drivers or samplers, answers in the ListResponse shape
 * ({"beans", "size", "lastUpdateDate"}), errors as {"message"}, position/quantity paging and
 * If-Modified-Since (records modified at or after it; never 304). Its state is a {@link LaboState}
 * loaded from a JSON data file. Outside /cxf/, GET /admin/state returns the whole state and PUT
 * /admin/state replaces it. Listens on 127.0.0.1 only.
 */
public final class LaboServer {

    private static final String API = "/cxf/6.0/";

    private final HttpServer mHttp;
    private final LaboState mState;

    private LaboServer(HttpServer pHttp, LaboState pState) {
        mHttp = pHttp;
        mState = pState;
    }

    /** Starts a server on 127.0.0.1:pPort (0: any free port, see {@link #getPort()}) from pDataFile. */
    public static LaboServer start(int pPort, Path pDataFile) throws IOException {
        LaboState state = new LaboState((ObjectNode) LaboState.JSON.readTree(pDataFile.toFile()));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
        LaboServer server = new LaboServer(http, state);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public static LaboServer start(int pPort, String pDataFile) throws IOException {
        return start(pPort, Path.of(pDataFile));
    }

    /** Arguments: port, data file. */
    public static void main(String[] pArgs) throws Exception {
        LaboServer server = start(Integer.parseInt(pArgs[0]), pArgs[1]);
        System.out.println("Labo server on http://127.0.0.1:" + server.getPort() + API);
        Thread.currentThread().join();
    }

    public int getPort() {
        return mHttp.getAddress().getPort();
    }

    /** The labo's url as typed in the login screen's labo field. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** A copy of the whole state, private fields included. */
    public ObjectNode state() {
        return mState.snapshot();
    }

    public void stop() {
        mHttp.stop(0);
    }

    private record Reply(int status, String type, byte[] body) {
    }

    private void handle(HttpExchange pExchange) throws IOException {
        Reply reply;
        try {
            String path = pExchange.getRequestURI().getPath().replaceAll("/+", "/");
            String method = pExchange.getRequestMethod();
            byte[] body = pExchange.getRequestBody().readAllBytes();
            if (path.equals("/admin/state") && method.equals("GET")) {
                reply = json(200, mState.snapshot());
            } else if (path.equals("/admin/state") && method.equals("PUT")) {
                mState.load((ObjectNode) LaboState.JSON.readTree(body));
                reply = json(200, mState.snapshot());
            } else if (path.startsWith(API) && path.length() > API.length()) {
                reply = api(pExchange, method, path.substring(API.length()).split("/"), body);
            } else {
                reply = error(404, "Ressource inconnue : " + path);
            }
        } catch (LaboState.Fail e) {
            reply = error(e.status, e.getMessage());
        } catch (IOException | ClassCastException | NullPointerException | IllegalArgumentException e) {
            reply = error(400, "Requête invalide : " + e);
        } catch (RuntimeException e) {
            reply = error(500, String.valueOf(e));
        }
        pExchange.getResponseHeaders().set("Content-Type", reply.type());
        if ("close".equalsIgnoreCase(pExchange.getRequestHeaders().getFirst("Connection"))) {
            // Says so, or the caller keeps the socket that the server closes for its next request.
            pExchange.getResponseHeaders().set("Connection", "close");
        }
        pExchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = pExchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private Reply api(HttpExchange pExchange, String pMethod, String[] pPath, byte[] pBody) throws IOException {
        String head = pPath[0], second = pPath.length > 1 ? pPath[1] : null, third = pPath.length > 2 ? pPath[2] : null;
        List<String> accounts = switch (head + "/" + second) {
            case "driver/connect", "user/connect" -> List.of("drivers");
            case "sampler/connect" -> List.of("samplers");
            default -> List.of("drivers", "samplers");
        };
        ObjectNode who = mState.login(accounts, pExchange.getRequestHeaders().getFirst("Authorization"),
                pExchange.getRequestHeaders().getFirst("app-version"));
        Long since = since(pExchange.getRequestHeaders().getFirst("If-Modified-Since"));
        Map<String, String> query = query(pExchange.getRequestURI().getRawQuery());
        Reply unknown = error(404, "Ressource inconnue : " + String.join("/", pPath));
        String route = pMethod + " " + head + (pPath.length > 1 ? "/" + (pPath.length > 2 ? second + "/_" : "_") : "");
        switch (route) {
            case "GET driver/_", "GET sampler/_":
                if ("connect".equals(second)) {
                    return page(List.of(mState.view(who)), query);
                }
                return head.equals("sampler") ? page(mState.byPK("samplers", second, since), query) : unknown;
            case "GET user/_":
                return "connect".equals(second) ? page(List.of(mState.user(who)), query) : unknown;
            case "GET thuitparams":
                return page(mState.params(since), query);
            case "GET vehicle", "GET contener", "GET enterprise":
                return page(mState.all(head + "s", since), query);
            case "GET racing/type/_":
                return page(mState.ofTypes("racings", new String[] {third}, since), query);
            case "GET racing/delivery/_":
                return page(mState.byPK("racings", third, null), query);
            case "GET catalog/types/_", "GET catalog/type/_":
                return page(mState.ofTypes("catalogs", third.split("#"), since), query);
            case "GET catalog/_":
                return page(mState.byPK("catalogs", second, since), query);
            case "GET tour/traction/_":
                return page(mState.traction(third, since), query);
            case "POST tour", "PUT tour/_": {
                ObjectNode sent = bean(pBody);
                return saved(mState.saveTour(second, sent, who.path("serverPK").asText()), sent, true);
            }
            case "PUT driver/_", "PUT user/_", "PUT sampler/_": {
                ObjectNode sent = bean(pBody);
                return saved(mState.update(head + "s", second, sent), sent, false);
            }
            case "POST log", "POST enclosure/_": {
                if (head.equals("enclosure") && !"file".equals(second)) {
                    return unknown;
                }
                Object[] file = filePart(pBody, pExchange.getRequestHeaders().getFirst("Content-Type"));
                ObjectNode kept = mState.file(head.equals("log") ? "logs" : "enclosures", who.path("mnemonic").asText(),
                        (String) file[0], (byte[]) file[1]);
                return page(head.equals("log") ? List.of() : List.of(mState.view(kept)), query);
            }
            case "GET enclosure/file/_", "GET enclosure/image/_":
                if (pPath.length > 3 && "fact".equals(third)) {
                    return bytes(mState.enclosure("factPK", pPath[3]), null);
                }
                return bytes(mState.enclosure("serverPK", third), second.equals("image") ? query : null);
            default:
                return unknown;
        }
    }

    /** A PUT/POST body: a bean, or an InsertUpdateGenericQueryRest {"object": bean, ...}. */
    private static ObjectNode bean(byte[] pBody) throws IOException {
        ObjectNode node = (ObjectNode) LaboState.JSON.readTree(pBody);
        return node.get("object") instanceof ObjectNode object ? object : node;
    }

    /** The stored bean with the client's own ids echoed (and, for a tour, sync set on it and its children). */
    private Reply saved(ObjectNode pStored, ObjectNode pSent, boolean pSync) {
        if (pStored == null) {
            return error(404, "Enregistrement inconnu");
        }
        echo(pStored, pSent);
        if (pSync) {
            pStored.put("sync", true);
            for (String list : List.of("depositList", "contenerList", "bagList")) {
                pStored.path(list).forEach(child -> ((ObjectNode) child).put("sync", true));
            }
        }
        return page(List.of(pStored), Map.of());
    }

    /** Copies the sent "id" (the client's local key) and "uuid" onto the matching stored nodes. */
    private static void echo(JsonNode pOut, JsonNode pSent) {
        if (pOut instanceof ObjectNode stored && pSent.isObject()) {
            for (String field : List.of("id", "uuid")) {
                if (pSent.has(field) && !stored.hasNonNull(field)) {
                    stored.set(field, pSent.get(field));
                }
            }
            stored.fields().forEachRemaining(entry -> echo(entry.getValue(), pSent.path(entry.getKey())));
        } else if (pOut.isArray() && pSent.isArray() && pOut.size() == pSent.size()) {
            for (int i = 0; i < pOut.size(); i++) {
                JsonNode pk = pSent.get(i).path("serverPK");
                if (pk.isMissingNode() || pk.isNull() || pk.asText().equals(pOut.get(i).path("serverPK").asText())) {
                    echo(pOut.get(i), pSent.get(i));
                }
            }
        }
    }

    /** A ListResponse page: "size" is the total, "position"/"quantity" select the beans. */
    private static Reply page(List<JsonNode> pBeans, Map<String, String> pQuery) {
        int from = Math.min(pBeans.size(), Math.max(0, Integer.parseInt(pQuery.getOrDefault("position", "0"))));
        int quantity = Integer.parseInt(pQuery.getOrDefault("quantity", "0"));
        ObjectNode response = LaboState.JSON.createObjectNode();
        ArrayNode beans = response.putArray("beans");
        pBeans.subList(from, quantity > 0 ? Math.min(pBeans.size(), from + quantity) : pBeans.size()).forEach(beans::add);
        response.put("size", pBeans.size()).put("lastUpdateDate", System.currentTimeMillis());
        return json(200, response);
    }

    private static Reply json(int pStatus, JsonNode pNode) {
        try {
            return new Reply(pStatus, "application/json; charset=UTF-8", LaboState.JSON.writeValueAsBytes(pNode));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply error(int pStatus, String pMessage) {
        return json(pStatus, LaboState.JSON.createObjectNode().put("message", pMessage));
    }

    /** File bytes; an image asked with width and height is scaled to fit them, as JPEG. */
    private static Reply bytes(byte[] pContent, Map<String, String> pSize) throws IOException {
        if (pContent == null) {
            return error(404, "Fichier inconnu");
        }
        int width = pSize == null ? 0 : Integer.parseInt(pSize.getOrDefault("width", "0"));
        int height = pSize == null ? 0 : Integer.parseInt(pSize.getOrDefault("height", "0"));
        BufferedImage image = width > 0 && height > 0 ? ImageIO.read(new ByteArrayInputStream(pContent)) : null;
        if (image != null) {
            double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
            BufferedImage scaled = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)),
                    Math.max(1, (int) (image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = scaled.createGraphics();
            graphics.drawImage(image, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(scaled, "jpg", out);
            pContent = out.toByteArray();
        }
        return new Reply(200, "application/octet-stream", pContent);
    }

    /** {file name, bytes} of the multipart part named "file"; a body that is not multipart is the file itself. */
    private static Object[] filePart(byte[] pBody, String pContentType) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(pContentType == null ? "" : pContentType);
        if (!boundary.find()) {
            return new Object[] {null, pBody};
        }
        String body = new String(pBody, StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
            int start = part.indexOf("\r\n\r\n");
            String headers = start < 0 ? "" : part.substring(0, start);
            if (Pattern.compile("name=\"file\"", Pattern.CASE_INSENSITIVE).matcher(headers).find()) {
                Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                String data = part.substring(start + 4).replaceAll("\r\n$", "");
                return new Object[] {name.find() ? new File(name.group(1)).getName() : null,
                        data.getBytes(StandardCharsets.ISO_8859_1)};
            }
        }
        throw new LaboState.Fail(400, "Partie \"file\" absente");
    }

    private static Long since(String pHeader) {
        try {
            return pHeader == null ? null
                    : ZonedDateTime.parse(pHeader.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> query(String pRaw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : pRaw == null ? new String[0] : pRaw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }
}
