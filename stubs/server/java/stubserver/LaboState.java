// Stand-in for the labo's REST server (under <labo url>/cxf/6.0/), which can't be had here: see README.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Stands for the labo's data behind its REST server: the data file given at start-up (drivers,
 * params, catalogs, enterprises, conteners, vehicles, racings with their deposits, samplers,
 * enclosures) plus what the app sends (tours, driver keys, users,
 * samplers, logs, enclosures). Everything is a Jackson tree, so unknown fields pass through. Fields the
 * server keeps for itself ({@link #PRIVATE}) are never sent to the app; "_m" is a record's
 * modification time in epoch ms, for If-Modified-Since.
 */
public final class LaboState {

    static final ObjectMapper JSON = new ObjectMapper();
    static final Set<String> PRIVATE = Set.of("password", "disabled", "reset", "content", "_m");
    /** Fields an update from the app never changes. */
    private static final Set<String> FIXED = Set.of("serverPK", "serverId", "mnemonic", "password",
            "roleCode", "beginDate", "dateO", "disabled", "reset", "id", "sync", "_m");
    private static final List<String> LISTS = List.of("drivers", "catalogs", "enterprises", "conteners",
            "vehicles", "racings", "samplers", "enclosures", "tours", "users", "logs");

    /** Login refused with an HTTP status. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int pStatus, String pMessage) {
            super(pMessage);
            status = pStatus;
        }
    }

    private ObjectNode root;
    private long seq;

    LaboState(ObjectNode pData) {
        load(pData);
    }

    /** Replaces the whole state, stamping every record and moving the key sequence past its keys. */
    synchronized void load(ObjectNode pData) {
        root = pData;
        LISTS.forEach(root::withArrayProperty);
        for (String o : List.of("params", "logins", "depositTypes")) {
            root.withObjectProperty(o);
        }
        seq = 1000;
        stamp(root, System.currentTimeMillis());
    }

    private void stamp(JsonNode pNode, long pNow) {
        if (pNode instanceof ObjectNode o && o.has("serverPK")) {
            seq = Math.max(seq, o.path("serverPK").asLong() + 1);
            if (!o.has("_m")) {
                o.put("_m", pNow);
            }
        }
        pNode.forEach(c -> stamp(c, pNow));
    }

    synchronized ObjectNode snapshot() {
        return root.deepCopy();
    }

    private ArrayNode list(String pName) {
        return (ArrayNode) root.get(pName);
    }

    private static List<ObjectNode> each(JsonNode pNodes) {
        List<ObjectNode> l = new ArrayList<>();
        pNodes.forEach(n -> l.add((ObjectNode) n));
        return l;
    }

    private static ObjectNode find(JsonNode pNodes, String pField, String pValue) {
        return each(pNodes).stream().filter(n -> pValue != null && pValue.equals(n.path(pField).asText(null)))
                .findFirst().orElse(null);
    }

    /** A copy fit for the wire: private fields removed at every depth. */
    private static JsonNode pub(JsonNode pNode) {
        JsonNode c = pNode.deepCopy();
        strip(c);
        return c;
    }

    private static void strip(JsonNode pNode) {
        if (pNode instanceof ObjectNode o) {
            o.remove(PRIVATE);
        }
        pNode.forEach(LaboState::strip);
    }

    private ObjectNode key(ObjectNode pNode, long pNow) {
        long k = seq++;
        pNode.put("serverPK", String.valueOf(k)).put("serverId", k);
        return pNode.put("_m", pNow);
    }

    // ----------------------------------------------------------------------------- logins

    /**
     * Checks Basic credentials against the accounts of pLists (plain password or its SHA-256 in
     * lower-case hex), counting failures per mnemonic: 401 bad credentials, 423 locked (params
     * loginQuantityMax failures within loginDelay minutes), 409 disabled, 421 reset, 410 when
     * "minAppVersion" is newer than the app-version header.
     */
    synchronized ObjectNode login(List<String> pLists, String pAuthorization, String pAppVersion) {
        String[] cred = credentials(pAuthorization);
        ObjectNode account = null;
        for (String l : pLists) {
            account = account != null ? account : find(list(l), "mnemonic", cred[0]);
        }
        if (account == null) {
            throw new Fail(401, "Identifiant ou mot de passe incorrect");
        }
        long now = System.currentTimeMillis();
        int max = root.path("params").path("loginQuantityMax").asInt();
        long delay = root.path("params").path("loginDelay").asLong() * 60000L;
        ObjectNode count = root.withObjectProperty("logins").withObjectProperty(cred[0]);
        int failures = count.path("failures").asInt();
        if (max > 0 && delay > 0 && failures >= max) {
            if (now - count.path("last").asLong() < delay) {
                throw new Fail(423, "Compte verrouillé");
            }
            failures = 0;
        }
        String pwd = account.path("password").asText(null);
        if (pwd == null || !(cred[1].equals(pwd) || cred[1].equals(sha256(pwd)))) {
            count.put("failures", failures + 1).put("last", now);
            throw new Fail(401, "Identifiant ou mot de passe incorrect");
        }
        count.put("failures", 0);
        if (account.path("disabled").asBoolean()) {
            throw new Fail(409, "Compte désactivé");
        }
        if (account.path("reset").asBoolean()) {
            throw new Fail(421, "Les données de l'appareil doivent être réinitialisées");
        }
        String min = root.path("minAppVersion").asText(null);
        if (min != null && pAppVersion != null && compareVersions(pAppVersion, min) < 0) {
            throw new Fail(410, "Une nouvelle version de l'application est requise : " + min);
        }
        return account;
    }

    private static String[] credentials(String pHeader) {
        try {
            String h = pHeader.replaceAll("\\s", "");
            String[] c = new String(Base64.getDecoder().decode(h.substring("Basic".length())),
                    StandardCharsets.UTF_8).split(":", 2);
            return new String[] {c[0], c[1]};
        } catch (RuntimeException e) {
            throw new Fail(401, "Authentification requise");
        }
    }

    static String sha256(String pText) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(pText.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int compareVersions(String pA, String pB) {
        String[] a = pA.replaceAll("^\\D+", "").split("\\D+"), b = pB.replaceAll("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int c = Long.compare(num(a, i), num(b, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static long num(String[] pParts, int pIndex) {
        return pIndex < pParts.length && !pParts[pIndex].isEmpty() ? Long.parseLong(pParts[pIndex]) : 0;
    }

    // ----------------------------------------------------------------------------- reads

    /** Wire copies of the records in pNodes modified at or after pSince (null: all). */
    private List<JsonNode> views(JsonNode pNodes, Long pSince) {
        List<JsonNode> l = new ArrayList<>();
        for (ObjectNode n : each(pNodes)) {
            if (pSince == null || n.path("_m").asLong() >= pSince) {
                l.add(view(n));
            }
        }
        return l;
    }

    private static JsonNode one(ObjectNode pNode) {
        return pNode == null || pNode.isEmpty() ? JSON.createArrayNode() : JSON.createArrayNode().add(pNode);
    }

    /** Records of a top-level list ("enterprises", "conteners", "vehicles"...). */
    synchronized List<JsonNode> all(String pName, Long pSince) {
        return views(root.get(pName), pSince);
    }

    synchronized List<JsonNode> params(Long pSince) {
        return views(one((ObjectNode) root.get("params")), pSince);
    }

    /** Records of list pName whose typeId is one of pTypes. */
    synchronized List<JsonNode> ofTypes(String pName, String[] pTypes, Long pSince) {
        ArrayNode l = JSON.createArrayNode();
        for (String t : pTypes) {
            each(list(pName)).stream().filter(c -> c.path("typeId").asText().equals(t)).forEach(l::add);
        }
        return views(l, pSince);
    }

    /** The record of list pName whose serverPK is pServerPK (none if unknown). */
    synchronized List<JsonNode> byPK(String pName, String pServerPK, Long pSince) {
        return views(one(find(list(pName), "serverPK", pServerPK)), pSince);
    }

    /** The person user/connect answers: the user kept for that driver, else the driver. */
    synchronized JsonNode user(ObjectNode pDriver) {
        ObjectNode u = find(list("users"), "serverPK", pDriver.path("serverPK").asText());
        return view(u != null ? u : pDriver);
    }

    /** Raw bytes of the enclosure whose pField is pValue, or null. */
    synchronized byte[] enclosure(String pField, String pValue) {
        ObjectNode e = find(list("enclosures"), pField, pValue);
        return e == null ? null : Base64.getDecoder().decode(e.path("content").asText(""));
    }

    /**
     * Tours on the racings that share a DRIVE_OUT/DRIVE_IN deposit enterprise with racing
     * pRacingPK's own such deposits: the active ones (no endDate), or with pSince every tour
     * there modified since, so that tours ended meanwhile reach the device too.
     */
    synchronized List<JsonNode> traction(String pRacingPK, Long pSince) {
        ObjectNode racing = find(list("racings"), "serverPK", pRacingPK);
        Set<String> sites = racing == null ? Set.of() : driveSites(racing);
        Set<String> racings = new HashSet<>();
        for (ObjectNode r : each(list("racings"))) {
            if (driveSites(r).stream().anyMatch(sites::contains)) {
                racings.add(r.path("serverPK").asText());
            }
        }
        ArrayNode tours = JSON.createArrayNode();
        for (ObjectNode t : each(list("tours"))) {
            if (racings.contains(t.path("racingPK").asText()) && (pSince != null || t.path("endDate").isNull()
                    || t.path("endDate").isMissingNode())) {
                tours.add(t);
            }
        }
        return views(tours, pSince);
    }

    private Set<String> driveSites(ObjectNode pRacing) {
        JsonNode types = root.get("depositTypes");
        Set<String> sites = new HashSet<>();
        for (JsonNode d : pRacing.path("depositList")) {
            long type = d.path("typeId").asLong();
            if (d.hasNonNull("typeId") && (type == types.path("driveOut").asLong() || type == types.path("driveIn").asLong())) {
                sites.add(d.path("deposit").isObject() ? d.path("deposit").path("serverPK").asText() : d.path("deposit").asText());
            }
        }
        return sites;
    }

    /**
     * The wire copy of a record, with its references resolved: a racing deposit's "deposit" given
     * as an enterprise serverPK becomes that enterprise, and its "racingId" is filled in; a tour's
     * driver becomes the stored driver.
     */
    synchronized JsonNode view(ObjectNode pNode) {
        ObjectNode v = (ObjectNode) pub(pNode);
        for (JsonNode d : v.path("depositList")) {
            ObjectNode dep = (ObjectNode) d;
            ObjectNode site = dep.path("deposit").isValueNode()
                    ? find(list("enterprises"), "serverPK", dep.path("deposit").asText()) : null;
            if (site != null) {
                dep.set("deposit", pub(site));
            }
            if (dep.has("deposit") && !dep.has("racingId")) {
                dep.put("racingId", v.path("serverPK").asLong());
            }
        }
        ObjectNode driver = find(list("drivers"), "serverPK", v.path("driver").path("serverPK").asText(null));
        if (driver != null) {
            v.set("driver", pub(driver));
        }
        return v;
    }

    // ----------------------------------------------------------------------------- writes

    /**
     * Stores the editable fields of a driver, user or sampler sent by the app (its "keys" get
     * server keys). A user unknown so far is made from the driver with the same serverPK.
     * Returns null when there is no such person.
     */
    synchronized ObjectNode update(String pList, String pServerPK, ObjectNode pSent) {
        long now = System.currentTimeMillis();
        ObjectNode cur = find(list(pList), "serverPK", pServerPK);
        if (cur == null && pList.equals("users")) {
            ObjectNode driver = find(list("drivers"), "serverPK", pServerPK);
            cur = driver == null ? null : list("users").addObject().setAll((ObjectNode) pub(driver));
        }
        if (cur == null) {
            return null;
        }
        for (Iterator<String> it = pSent.fieldNames(); it.hasNext(); ) {
            String f = it.next();
            if (f.equals("keys") && pSent.get(f).isArray()) {
                cur.set(f, children(pSent.get(f), cur.path(f), k -> k.path("formFieldId").asText() + "/"
                        + k.path("dataId").asText(), now));
            } else if (!FIXED.contains(f)) {
                cur.set(f, pSent.get(f));
            }
        }
        cur.put("_m", now);
        return (ObjectNode) view(cur);
    }

    /**
     * Creates (pServerPK null) or updates a tour with its deposits, conteners and bags, giving
     * server keys to what has none. A created tour matches an existing one by uuid, then by
     * driver, racing and beginDate, so a repeated upload updates it. Children match by serverPK,
     * uuid, then natural key (collectOrder; contenerPK; code and depositCollectOrder); the stored
     * lists become what was sent. The driver is kept as a reference (pDriverPK when the tour
     * names none). Returns null for an unknown pServerPK.
     */
    synchronized ObjectNode saveTour(String pServerPK, ObjectNode pSent, String pDriverPK) {
        long now = System.currentTimeMillis();
        String driverPK = pSent.path("driver").path("serverPK").asText(pDriverPK);
        ObjectNode old = pServerPK != null ? find(list("tours"), "serverPK", pServerPK)
                : find(list("tours"), "uuid", pSent.path("uuid").asText(null));
        for (ObjectNode t : pServerPK == null && old == null ? each(list("tours")) : List.<ObjectNode>of()) {
            if (t.path("driver").path("serverPK").asText().equals(driverPK)
                    && t.path("racingPK").equals(pSent.path("racingPK")) && t.path("beginDate").equals(pSent.path("beginDate"))) {
                old = t;
            }
        }
        if (pServerPK != null && old == null) {
            return null;
        }
        ObjectNode tour = pSent.deepCopy();
        tour.remove(List.of("id", "sync"));
        tour.putObject("driver").put("serverPK", driverPK);
        tour.set("depositList", children(pSent.path("depositList"), old == null ? null : old.path("depositList"),
                d -> d.path("collectOrder").asText(), now));
        tour.set("contenerList", children(pSent.path("contenerList"), old == null ? null : old.path("contenerList"),
                c -> c.path("contenerPK").asText(), now));
        tour.set("bagList", children(pSent.path("bagList"), old == null ? null : old.path("bagList"),
                b -> b.path("code").asText() + "/" + b.path("depositCollectOrder").asText(), now));
        if (old == null) {
            list("tours").add(key(tour, now));
        } else {
            tour.put("serverPK", old.path("serverPK").asText()).set("serverId", old.path("serverId"));
            old.removeAll().setAll(tour);
            old.put("_m", now);
        }
        return (ObjectNode) view(old == null ? tour : old);
    }

    /** The stored copy of a sent child list, each child keeping the server key of its match in pOld. */
    private ArrayNode children(JsonNode pSent, JsonNode pOld, Function<JsonNode, String> pNaturalKey, long pNow) {
        ArrayNode out = JSON.createArrayNode();
        Set<JsonNode> used = Collections.newSetFromMap(new IdentityHashMap<>());
        for (JsonNode s : pSent) {
            ObjectNode c = ((ObjectNode) s).deepCopy();
            c.remove(List.of("id", "sync", "tour", "user"));
            ObjectNode match = null;
            for (JsonNode o : pOld == null ? JSON.createArrayNode() : pOld) {
                boolean same = s.hasNonNull("serverPK") ? s.get("serverPK").asText().equals(o.path("serverPK").asText())
                        : s.hasNonNull("uuid") && s.get("uuid").equals(o.path("uuid"))
                        || pNaturalKey.apply(s).equals(pNaturalKey.apply(o));
                match = match == null && same && !used.contains(o) ? (ObjectNode) o : match;
            }
            if (match != null) {
                used.add(match);
                c.put("serverPK", match.path("serverPK").asText()).put("_m", pNow).set("serverId", match.path("serverId"));
                out.add(c);
            } else {
                out.add(s.hasNonNull("serverPK") ? c.put("_m", pNow) : key(c, pNow));
            }
        }
        return out;
    }

    /** Keeps a file the app uploaded (a log, or an enclosure which gets a server key). */
    synchronized ObjectNode file(String pList, String pMnemonic, String pFileName, byte[] pContent) {
        long now = System.currentTimeMillis();
        ObjectNode f = list(pList).addObject().put("userC", pMnemonic).put("originalFileName", pFileName)
                .put("dateC", now);
        if (pList.equals("logs")) {
            return f.put("text", new String(pContent, StandardCharsets.UTF_8)).put("_m", now);
        }
        f.put("uuid", pFileName == null ? null : pFileName.replaceAll("\\.[^.]*$", ""))
                .put("content", Base64.getEncoder().encodeToString(pContent));
        return key(f, now);
    }
}
