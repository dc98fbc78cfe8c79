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
        for (String name : List.of("params", "logins", "depositTypes")) {
            root.withObjectProperty(name);
        }
        seq = 1000;
        stamp(root, System.currentTimeMillis());
    }

    private void stamp(JsonNode pNode, long pNow) {
        if (pNode instanceof ObjectNode object && object.has("serverPK")) {
            seq = Math.max(seq, object.path("serverPK").asLong() + 1);
            if (!object.has("_m")) {
                object.put("_m", pNow);
            }
        }
        pNode.forEach(child -> stamp(child, pNow));
    }

    synchronized ObjectNode snapshot() {
        return root.deepCopy();
    }

    private ArrayNode list(String pName) {
        return (ArrayNode) root.get(pName);
    }

    private static List<ObjectNode> each(JsonNode pNodes) {
        List<ObjectNode> list = new ArrayList<>();
        pNodes.forEach(node -> list.add((ObjectNode) node));
        return list;
    }

    private static ObjectNode find(JsonNode pNodes, String pField, String pValue) {
        return each(pNodes).stream().filter(node -> pValue != null && pValue.equals(node.path(pField).asText(null)))
                .findFirst().orElse(null);
    }

    /** A copy fit for the wire: private fields removed at every depth. */
    private static JsonNode pub(JsonNode pNode) {
        JsonNode copy = pNode.deepCopy();
        strip(copy);
        return copy;
    }

    private static void strip(JsonNode pNode) {
        if (pNode instanceof ObjectNode object) {
            object.remove(PRIVATE);
        }
        pNode.forEach(LaboState::strip);
    }

    private ObjectNode key(ObjectNode pNode, long pNow) {
        long key = seq++;
        pNode.put("serverPK", String.valueOf(key)).put("serverId", key);
        return pNode.put("_m", pNow);
    }

    /**
     * Checks Basic credentials against the accounts of pLists (plain password or its SHA-256 in
     * lower-case hex), counting failures per mnemonic: 401 bad credentials, 423 locked (params
     * loginQuantityMax failures within loginDelay minutes), 409 disabled, 421 reset, 410 when
     * "minAppVersion" is newer than the app-version header.
     */
    synchronized ObjectNode login(List<String> pLists, String pAuthorization, String pAppVersion) {
        String[] cred = credentials(pAuthorization);
        ObjectNode account = null;
        for (String name : pLists) {
            account = account != null ? account : find(list(name), "mnemonic", cred[0]);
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
            String header = pHeader.replaceAll("\\s", "");
            String[] parts = new String(Base64.getDecoder().decode(header.substring("Basic".length())),
                    StandardCharsets.UTF_8).split(":", 2);
            return new String[] {parts[0], parts[1]};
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
        String[] partsA = pA.replaceAll("^\\D+", "").split("\\D+"), partsB = pB.replaceAll("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int comparison = Long.compare(num(partsA, i), num(partsB, i));
            if (comparison != 0) {
                return comparison;
            }
        }
        return 0;
    }

    private static long num(String[] pParts, int pIndex) {
        return pIndex < pParts.length && !pParts[pIndex].isEmpty() ? Long.parseLong(pParts[pIndex]) : 0;
    }

    /** Wire copies of the records in pNodes modified at or after pSince (null: all). */
    private List<JsonNode> views(JsonNode pNodes, Long pSince) {
        List<JsonNode> copies = new ArrayList<>();
        for (ObjectNode node : each(pNodes)) {
            if (pSince == null || node.path("_m").asLong() >= pSince) {
                copies.add(view(node));
            }
        }
        return copies;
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
        ArrayNode records = JSON.createArrayNode();
        for (String type : pTypes) {
            each(list(pName)).stream().filter(node -> node.path("typeId").asText().equals(type)).forEach(records::add);
        }
        return views(records, pSince);
    }

    /** The record of list pName whose serverPK is pServerPK (none if unknown). */
    synchronized List<JsonNode> byPK(String pName, String pServerPK, Long pSince) {
        return views(one(find(list(pName), "serverPK", pServerPK)), pSince);
    }

    /** The person user/connect answers: the user kept for that driver, else the driver. */
    synchronized JsonNode user(ObjectNode pDriver) {
        ObjectNode user = find(list("users"), "serverPK", pDriver.path("serverPK").asText());
        return view(user != null ? user : pDriver);
    }

    /** Raw bytes of the enclosure whose pField is pValue, or null. */
    synchronized byte[] enclosure(String pField, String pValue) {
        ObjectNode enclosure = find(list("enclosures"), pField, pValue);
        return enclosure == null ? null : Base64.getDecoder().decode(enclosure.path("content").asText(""));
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
        for (ObjectNode candidate : each(list("racings"))) {
            if (driveSites(candidate).stream().anyMatch(sites::contains)) {
                racings.add(candidate.path("serverPK").asText());
            }
        }
        ArrayNode tours = JSON.createArrayNode();
        for (ObjectNode tour : each(list("tours"))) {
            if (racings.contains(tour.path("racingPK").asText()) && (pSince != null || tour.path("endDate").isNull()
                    || tour.path("endDate").isMissingNode())) {
                tours.add(tour);
            }
        }
        return views(tours, pSince);
    }

    private Set<String> driveSites(ObjectNode pRacing) {
        JsonNode types = root.get("depositTypes");
        Set<String> sites = new HashSet<>();
        for (JsonNode deposit : pRacing.path("depositList")) {
            long type = deposit.path("typeId").asLong();
            if (deposit.hasNonNull("typeId") && (type == types.path("driveOut").asLong() || type == types.path("driveIn").asLong())) {
                sites.add(deposit.path("deposit").isObject() ? deposit.path("deposit").path("serverPK").asText()
                        : deposit.path("deposit").asText());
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
        ObjectNode copy = (ObjectNode) pub(pNode);
        for (JsonNode node : copy.path("depositList")) {
            ObjectNode dep = (ObjectNode) node;
            ObjectNode site = dep.path("deposit").isValueNode()
                    ? find(list("enterprises"), "serverPK", dep.path("deposit").asText()) : null;
            if (site != null) {
                dep.set("deposit", pub(site));
            }
            if (dep.has("deposit") && !dep.has("racingId")) {
                dep.put("racingId", copy.path("serverPK").asLong());
            }
        }
        ObjectNode driver = find(list("drivers"), "serverPK", copy.path("driver").path("serverPK").asText(null));
        if (driver != null) {
            copy.set("driver", pub(driver));
        }
        return copy;
    }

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
            String field = it.next();
            if (field.equals("keys") && pSent.get(field).isArray()) {
                cur.set(field, children(pSent.get(field), cur.path(field), key -> key.path("formFieldId").asText() + "/"
                        + key.path("dataId").asText(), now));
            } else if (!FIXED.contains(field)) {
                cur.set(field, pSent.get(field));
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
        for (ObjectNode stored : pServerPK == null && old == null ? each(list("tours")) : List.<ObjectNode>of()) {
            if (stored.path("driver").path("serverPK").asText().equals(driverPK)
                    && stored.path("racingPK").equals(pSent.path("racingPK"))
                    && stored.path("beginDate").equals(pSent.path("beginDate"))) {
                old = stored;
            }
        }
        if (pServerPK != null && old == null) {
            return null;
        }
        ObjectNode tour = pSent.deepCopy();
        tour.remove(List.of("id", "sync"));
        tour.putObject("driver").put("serverPK", driverPK);
        tour.set("depositList", children(pSent.path("depositList"), old == null ? null : old.path("depositList"),
                deposit -> deposit.path("collectOrder").asText(), now));
        tour.set("contenerList", children(pSent.path("contenerList"), old == null ? null : old.path("contenerList"),
                contener -> contener.path("contenerPK").asText(), now));
        tour.set("bagList", children(pSent.path("bagList"), old == null ? null : old.path("bagList"),
                bag -> bag.path("code").asText() + "/" + bag.path("depositCollectOrder").asText(), now));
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
        for (JsonNode sent : pSent) {
            ObjectNode child = ((ObjectNode) sent).deepCopy();
            child.remove(List.of("id", "sync", "tour", "user"));
            ObjectNode match = null;
            for (JsonNode stored : pOld == null ? JSON.createArrayNode() : pOld) {
                boolean same = sent.hasNonNull("serverPK") ? sent.get("serverPK").asText().equals(stored.path("serverPK").asText())
                        : sent.hasNonNull("uuid") && sent.get("uuid").equals(stored.path("uuid"))
                        || pNaturalKey.apply(sent).equals(pNaturalKey.apply(stored));
                match = match == null && same && !used.contains(stored) ? (ObjectNode) stored : match;
            }
            if (match != null) {
                used.add(match);
                child.put("serverPK", match.path("serverPK").asText()).put("_m", pNow).set("serverId", match.path("serverId"));
                out.add(child);
            } else {
                out.add(sent.hasNonNull("serverPK") ? child.put("_m", pNow) : key(child, pNow));
            }
        }
        return out;
    }

    /** Keeps a file the app uploaded (a log, or an enclosure which gets a server key). */
    synchronized ObjectNode file(String pList, String pMnemonic, String pFileName, byte[] pContent) {
        long now = System.currentTimeMillis();
        ObjectNode file = list(pList).addObject().put("userC", pMnemonic).put("originalFileName", pFileName)
                .put("dateC", now);
        if (pList.equals("logs")) {
            return file.put("text", new String(pContent, StandardCharsets.UTF_8)).put("_m", now);
        }
        file.put("uuid", pFileName == null ? null : pFileName.replaceAll("\\.[^.]*$", ""))
                .put("content", Base64.getEncoder().encodeToString(pContent));
        return key(file, now);
    }
}
