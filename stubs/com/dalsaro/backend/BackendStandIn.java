// Stand-in for the app's own backend (the .php endpoints of com.dalsaro.api and subscription.v2), which can't be had: an HTTP server on loopback.
package com.dalsaro.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Serves the endpoints by file name (the app's URLs keep their paths; AppController swaps the host when
 * "dalsaro.backend" is set). Keeps every JSON body it is sent, per endpoint, and answers from those and
 * from data.json (merchants, SMS templates, currency rates, type rules and subscriptions). It grants
 * nothing: no plan, purchase, activation or entitlement.
 */
public class BackendStandIn {
    private static final String DATA = "com/dalsaro/backend/data.json";
    private final HttpServer server;
    private final JsonArray merchants;
    private final JsonArray templates;
    private final JsonObject ratesPerUsd;
    private final JsonArray typeRules;
    private final JsonArray subscriptions;
    private final Map<String, List<JsonObject>> received = new HashMap<>();
    private final Map<String, JsonObject> activations = new HashMap<>();
    private final Map<String, String> credentials = new HashMap<>();
    /** The web app's copy per device id: the uploaded rows by "typeFlag:transactionID". */
    private final Map<String, Map<String, JsonObject>> webRows = new HashMap<>();
    private final Map<String, String> receiverIds = new HashMap<>();

    /** Port 0 takes any free port. */
    public BackendStandIn(int port) throws IOException {
        JsonObject data = loadData();
        merchants = data.getAsJsonArray("merchants");
        templates = data.getAsJsonArray("templates");
        ratesPerUsd = data.getAsJsonObject("ratesPerUSD");
        typeRules = data.getAsJsonArray("typeRules");
        subscriptions = data.getAsJsonArray("subscriptions");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public BackendStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the "dalsaro.backend" property. */
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    /** The bodies posted to an endpoint (e.g. "merchant_list.php"), oldest first. */
    public synchronized List<JsonObject> received(String endpoint) {
        List<JsonObject> list = received.get(endpoint);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        int status = 200;
        JsonObject answer;
        try (Reader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement parsed = JsonParser.parseReader(in);
            JsonObject body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            synchronized (this) {
                received.computeIfAbsent(endpoint, k -> new ArrayList<>()).add(body);
                answer = answer(endpoint, body);
            }
            if (answer == null) {
                status = 404;
                answer = error("unknown endpoint " + endpoint);
            } else if (answer.has("code")) {
                status = answer.get("code").getAsString().equals("unauthorized") ? 401 : 422;
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = error(e.toString());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(String endpoint, JsonObject body) {
        switch (endpoint) {
            case "GetActivationDetails.php":
                return activation(body);
            case "StoreActivationDetails.php":
                activations.put(string(body, "device_id"), body);
                return ok();
            case "merchant_list.php":
                return merchantList(body);
            case "template_list.php":
                return templateList(body);
            case "UpdateFlags.php":
                return flags(body);
            case "SendWebTransactionData.php":
                Map<String, JsonObject> rows = webRows.computeIfAbsent(string(body, "device_id"), k -> new LinkedHashMap<>());
                for (JsonElement e : array(body, "transactionList")) {
                    JsonObject row = e.getAsJsonObject();
                    rows.put(string(row, "typeFlag") + ":" + string(row, "transactionID"), row);
                }
                return acknowledge(body);
            case "FinMan_SendTransactionData.php":
                return acknowledge(body);
            case "FinMan_SendWebreceiverID.php":
                receiverIds.put(string(body, "device_id"), string(body, "recvrID"));
                return ok();
            case "SendWebDeletedData.php":
                return deleteWebRows(body);
            case "BillingEnroll.php":
                String installationId = "inst-" + (credentials.size() + 1);
                String credential = UUID.randomUUID().toString();
                credentials.put(installationId, credential);
                JsonObject session = new JsonObject();
                session.addProperty("installationId", installationId);
                session.addProperty("credential", credential);
                return session;
            case "BillingEntitlement.php":
            case "BillingMigration.php":
            case "BillingPurchase.php":
                return billing(endpoint, body);
            default:
                return null;
        }
    }

    /**
     * GetActivationDetail: the activation stored for the device id the request names ("device_id", or "gcm_id" in its
     * "name" list as the app sends it), with no plan (SKU),
     * and never later than the activation date the device sent, so it can't lengthen a trial. Else no values.
     */
    private JsonObject activation(JsonObject body) {
        String deviceId = string(body, "device_id");
        long sent = 0;
        for (JsonElement e : array(body, "name")) {
            if (e.isJsonObject()) {
                if (deviceId.isEmpty()) deviceId = string(e.getAsJsonObject(), "device_id");
                if (deviceId.isEmpty()) deviceId = string(e.getAsJsonObject(), "gcm_id");
                if (e.getAsJsonObject().has("activationDate")) sent = e.getAsJsonObject().get("activationDate").getAsLong();
            }
        }
        JsonArray values = new JsonArray();
        JsonObject stored = deviceId.isEmpty() ? null : activations.get(deviceId);
        long date = stored == null || !stored.has("activationDate") ? 0 : stored.get("activationDate").getAsLong();
        if (date > 0) {
            JsonObject value = new JsonObject();
            value.addProperty("ActivationDate", String.valueOf(sent > 0 ? Math.min(date, sent) : date));
            value.addProperty("SKU", "");
            values.add(value);
        }
        JsonObject answer = new JsonObject();
        answer.add("values", values);
        return answer;
    }

    /**
     * UpdateFlags: no flag entries (none of paidUser, expireSubs, activationDate, elgbpro, forceful, upgrade). For the
     * currencies the request names ("currMap", "curr", "currB" of its "name" list) that the rate table knows, the rate
     * from each to the base ones ("curr", "currB") as the JSON text {"INRAUD": 0.018, ...} that it reads from "currMap".
     */
    private JsonObject flags(JsonObject body) {
        List<String> bases = Arrays.asList(named(body, "curr"), named(body, "currB"));
        List<String> codes = new ArrayList<>(Arrays.asList(named(body, "currMap").trim().split("\\s+")));
        codes.addAll(bases);
        JsonObject rates = new JsonObject();
        for (String from : codes) {
            for (String to : bases) {
                if (!from.equals(to) && ratesPerUsd.has(from) && ratesPerUsd.has(to)) {
                    rates.addProperty(from + to, ratesPerUsd.get(to).getAsDouble() / ratesPerUsd.get(from).getAsDouble());
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("flags", new JsonArray());
        if (rates.size() > 0) answer.addProperty("currMap", rates.toString());
        return answer;
    }

    /**
     * GetMerchant: each sent name (masked ones as sent) that holds a known merchant, with its category; the whole tables
     * of type rules ("Note", "SourceType", "Type") and subscriptions ("Merchant", "Type", "DisplayName").
     */
    private JsonObject merchantList(JsonObject body) {
        List<String> names = new ArrayList<>();
        for (JsonElement e : array(body, "name")) {
            String name = e.isJsonObject() ? string(e.getAsJsonObject(), "MerchantName") : "";
            if (!name.isEmpty()) names.add(name);
        }
        JsonArray values = new JsonArray();
        for (String name : names) {
            for (JsonElement m : merchants) {
                JsonObject merchant = m.getAsJsonObject();
                if (name.toUpperCase(Locale.US).contains(string(merchant, "Match"))) {
                    JsonObject value = new JsonObject();
                    value.addProperty("MerchantName", name);
                    value.addProperty("Category", string(merchant, "Category"));
                    value.addProperty("StandardName", string(merchant, "StandardName"));
                    values.add(value);
                    break;
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("values", values);
        answer.add("typeList", typeRules);
        answer.add("subs", subscriptions);
        return answer;
    }

    /** GetTemplate: the templates whose bank name is in a sender id sent ("name": [{"senderName"}]), as ParseSMS matches them. */
    private JsonObject templateList(JsonObject body) {
        JsonArray values = new JsonArray();
        for (JsonElement t : templates) {
            String bank = key(string(t.getAsJsonObject(), "BankName"));
            for (JsonElement e : array(body, "name")) {
                String sender = e.isJsonObject() ? key(string(e.getAsJsonObject(), "senderName")) : "";
                if (!bank.isEmpty() && !sender.isEmpty() && (sender.contains(bank) || bank.contains(sender))) {
                    values.add(t);
                    break;
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("values", values);
        return answer;
    }

    /** The uploads: the ids received, by kind (typeFlag), which the app then marks as sent. */
    private JsonObject acknowledge(JsonObject body) {
        JsonObject answer = new JsonObject();
        String[][] kinds = {{"EXPENSE", "expense"}, {"Cash", "atmwdl"}, {"TRANSFER", "transfers"}, {"BILL", "bill"}};
        for (String[] kind : kinds) {
            answer.add(kind[1], new JsonArray());
        }
        for (JsonElement e : array(body, "transactionList")) {
            JsonObject row = e.getAsJsonObject();
            for (String[] kind : kinds) {
                if (kind[0].equals(string(row, "typeFlag"))) answer.getAsJsonArray(kind[1]).add(row.get("transactionID"));
            }
        }
        return answer;
    }

    /** The web app's deletions: the rows named ("type", "id") of the device, or all of them with deleteAll. */
    private JsonObject deleteWebRows(JsonObject body) {
        String deviceId = string(body, "device_id");
        Map<String, JsonObject> rows = webRows.getOrDefault(deviceId, new HashMap<>());
        int before = rows.size();
        if (string(body, "deleteAll").equals("true")) rows.clear();
        for (JsonElement e : array(body, "deleted")) {
            rows.remove(string(e.getAsJsonObject(), "type") + ":" + string(e.getAsJsonObject(), "id"));
        }
        if (string(body, "deleteAccount").equals("true")) receiverIds.remove(deviceId);
        JsonObject answer = ok();
        answer.addProperty("deleted", before - rows.size());
        return answer;
    }

    /**
     * Billing calls need an enrolled session. Entitlement has no decision (revision 0), so the app keeps
     * its local trial; a migration is never committed; a purchase can't be verified with Play here.
     */
    private JsonObject billing(String endpoint, JsonObject body) {
        String installationId = string(body, "installationId");
        if (!credentials.containsKey(installationId) || !credentials.get(installationId).equals(string(body, "credential"))) {
            return error("unauthorized");
        }
        JsonObject answer = new JsonObject();
        if (endpoint.equals("BillingPurchase.php")) {
            return error("purchase_not_verifiable");
        } else if (endpoint.equals("BillingMigration.php")) {
            answer.addProperty("migrationStatus", "not_committed");
            answer.addProperty("reason", "no_verified_purchase");
        } else {
            answer.addProperty("installationId", installationId);
            answer.addProperty("revision", 0);
        }
        return answer;
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "ok");
        return answer;
    }

    private static JsonObject error(String code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        return answer;
    }

    private static String string(JsonObject object, String key) {
        JsonElement e = object.get(key);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    /** A value of UpdateFlags' "name" list, whose entries hold one key each. */
    private static String named(JsonObject body, String key) {
        for (JsonElement e : array(body, "name")) {
            if (e.isJsonObject() && e.getAsJsonObject().has(key)) return string(e.getAsJsonObject(), key);
        }
        return "";
    }

    private static String key(String name) {
        return name.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonElement e = object.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** data.json from the class path, else from the stubs folder above the working directory. */
    private static JsonObject loadData() throws IOException {
        InputStream in = BackendStandIn.class.getClassLoader().getResourceAsStream(DATA);
        for (Path dir = Paths.get("").toAbsolutePath(); in == null && dir != null; dir = dir.getParent()) {
            Path file = dir.resolve("stubs").resolve(DATA);
            if (Files.isRegularFile(file)) in = Files.newInputStream(file);
        }
        if (in == null) throw new IOException("stubs/" + DATA + " not found");
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
