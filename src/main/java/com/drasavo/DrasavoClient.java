/*
 * Builds JSON payloads for single, templated and bulk email sends, checks them locally, and talks
 * to a JSON HTTP API that also lists and cancels scheduled emails. Each send method validates its
 * input map, turns EmailAddress and Attachment objects into plain maps, fills in a random
 * reference ID where none is given, and passes the payload to sendRequest. sendRequest adds the
 * bearer key, decodes the reply and requires a boolean success field; callers then read data from
 * the reply or throw with its message. The HttpClient, API key and timeout are fixed at
 * construction and shared by every call.
 */
package com.drasavo;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class DrasavoClient {

    /**
     * Read once when the class loads, so setting the drasavo.api.url system property afterwards
     * has no effect; the trailing slash matters because sendRequest appends endpoints directly.
     */
    public static final String API_BASE_URL = System.getProperty("drasavo.api.url", "https://smtp.drasavo.com/api/v2/");

    public static final int MAX_SUBJECT_LENGTH = 255;

    public static final int MAX_ASSOCIATIVE_MAP_KEY_LENGTH = 128;
    public static final int MAX_ASSOCIATIVE_MAP_VALUE_LENGTH = 768;

    public static final int REFERENCE_ID_LENGTH = 24; // hex chars

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Anchored, with letters in either case, so generated lowercase IDs and caller-supplied
     * uppercase ones both pass; 23 or 25 characters fail.
     */
    private static final Pattern HEX24 = Pattern.compile("^[0-9a-fA-F]{" + REFERENCE_ID_LENGTH + "}$");

    private final String apiKey;
    private final Duration timeout;
    /**
     * Built once per client and reused for every request.
     */
    private final HttpClient http;

    public DrasavoClient(String apiKey, Duration timeout) {
        if (apiKey == null || apiKey.trim().isEmpty()) {
            throw new IllegalArgumentException("API key must be a non-empty string.");
        }
        // The same duration later bounds both connecting and each whole request, so zero and
        // negative values are refused up front.
        if (timeout == null || timeout.isZero() || timeout.isNegative()) {
            throw new IllegalArgumentException("Timeout must be positive.");
        }
        this.apiKey = apiKey;
        this.timeout = timeout;
        // Asks for HTTP/2; the JDK client falls back to HTTP/1.1 when the server does not offer
        // it.
        this.http = HttpClient.newBuilder()
                .connectTimeout(timeout)
                .version(HttpClient.Version.HTTP_2)
                .build();
    }

    public DrasavoClient(String apiKey) {
        this(apiKey, Duration.ofSeconds(30));
    }

    /**
     * Makes a 24-character lowercase hex ID from 12 random bytes; Formatter treats a negative byte
     * as unsigned, so byte -85 (0xAB) becomes "ab" rather than a sign-extended value.
     */
    public String getReferenceId() {
        byte[] b = new byte[REFERENCE_ID_LENGTH / 2];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder(REFERENCE_ID_LENGTH);
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /**
     * Returns its input unchanged so callers can validate and store in one expression; null and
     * any string that is not exactly 24 hex digits throw IllegalArgumentException.
     */
    private String validateReferenceId(String ref) {
        if (ref == null) {
            throw new IllegalArgumentException("reference_id must be a string.");
        }
        if (!HEX24.matcher(ref).matches()) {
            throw new IllegalArgumentException("reference_id must be a 24-character hexadecimal string.");
        }
        return ref;
    }

    /**
     * Used for tags and headers: every key must be non-empty and every value a String, Number or
     * Boolean. Lengths are checked on the value's text form, so Boolean true counts as 4
     * characters and the number 12345 as 5; a key over 128 or a value over 768 characters throws.
     */
    private void validateAssociativeMap(Map<String, Object> map, String label) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if (k == null || k.isEmpty() || !isAcceptableTagOrHeaderValue(v)) {
                throw new IllegalArgumentException(label + " must be an associative map with string keys and scalar values.");
            }
            if (k.length() > MAX_ASSOCIATIVE_MAP_KEY_LENGTH ||
                    String.valueOf(v).length() > MAX_ASSOCIATIVE_MAP_VALUE_LENGTH) {
                throw new IllegalArgumentException(label + " key/value exceeds length limits.");
            }
        }
    }

    private boolean isAcceptableTagOrHeaderValue(Object v) {
        return v instanceof String || v instanceof Number || v instanceof Boolean;
    }

    /**
     * Only already-built EmailAddress objects are accepted; raw strings and null throw, so callers
     * must construct addresses first.
     */
    private EmailAddress normalizeEmailField(Object o) {
        if (o instanceof EmailAddress e) return e;
        throw new IllegalArgumentException("Email field must be an instance of EmailAddress.");
    }

    /**
     * Null passes through as null so optional fields stay unset; a List is checked element by
     * element and copied into a new list, and anything else must be a single EmailAddress.
     */
    private Object normalizeEmailFieldOrArray(Object o) {
        if (o == null) return null;
        if (o instanceof List<?> list) {
            List<EmailAddress> out = new ArrayList<>(list.size());
            for (Object it : list) out.add(normalizeEmailField(it));
            return out;
        }
        return normalizeEmailField(o);
    }

    /**
     * Relies on normalizeEmailFieldOrArray having run first, since the casts assume every element
     * is an EmailAddress. A single address becomes one map, a list becomes a list of maps, and
     * null stays null.
     */
    private Object getEmailArrays(Object emailList) {
        if (emailList == null) return null;
        if (emailList instanceof List<?> lst) {
            List<Map<String, Object>> arr = new ArrayList<>();
            for (Object o : lst) arr.add(((EmailAddress) o).toMap());
            return arr;
        }
        return ((EmailAddress) emailList).toMap();
    }

    /**
     * Works on a copy so the caller's map is not changed. The result always holds all five address
     * keys; absent cc, bcc or reply_to become null entries, which ObjectMapper writes as JSON null
     * by default. A present but null "to" also becomes null, while a null "from" throws.
     */
    private Map<String, Object> getParsedEmailItems(Map<String, Object> data) {
        if (!data.containsKey("from") || !data.containsKey("to")) {
            throw new IllegalArgumentException("Field from and to are required.");
        }

        data = new HashMap<>(data);
        data.put("from", normalizeEmailField(data.get("from")));
        data.put("to", normalizeEmailFieldOrArray(data.get("to")));

        for (String opt : List.of("cc", "bcc", "reply_to")) {
            if (data.containsKey(opt)) {
                data.put(opt, normalizeEmailFieldOrArray(data.get(opt)));
            }
        }

        Map<String, Object> items = new HashMap<>();
        items.put("from", getEmailArrays(data.get("from")));
        items.put("to", getEmailArrays(data.get("to")));
        items.put("cc", getEmailArrays(data.get("cc")));
        items.put("bcc", getEmailArrays(data.get("bcc")));
        items.put("reply_to", getEmailArrays(data.get("reply_to")));
        return items;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> buildBasePayload(Map<String, Object> data) {
        // Addresses are validated first, so a bad sender is reported before a bad subject.
        Map<String, Object> payload = getParsedEmailItems(data);

        Object subj = data.get("subject");
        // Rejects non-strings, blank text and anything over 255 characters; a subject of exactly
        // 255 characters passes.
        if (!(subj instanceof String subject) || subject.isBlank() || subject.length() > MAX_SUBJECT_LENGTH) {
            throw new IllegalArgumentException("Subject must be a non-empty string with a maximum length of " + MAX_SUBJECT_LENGTH + " characters.");
        }
        payload.put("subject", subj);

        if (data.containsKey("tracking")) {
            Object t = data.get("tracking");
            if (!(t instanceof Boolean)) {
                throw new IllegalArgumentException("Tracking must be a boolean value.");
            }
            payload.put("tracking", t);
        }

        if (data.containsKey("tags")) {
            Map<String, Object> tags = (Map<String, Object>) data.get("tags");
            validateAssociativeMap(tags, "tags");
            payload.put("tags", tags);
        }

        if (data.containsKey("headers")) {
            Map<String, Object> headers = (Map<String, Object>) data.get("headers");
            validateAssociativeMap(headers, "headers");
            payload.put("headers", headers);
        }

        if (data.containsKey("attachments")) {
            if (!(data.get("attachments") instanceof List<?> list)) {
                throw new IllegalArgumentException("attachments must be a List<Attachment>.");
            }
            List<Map<String, Object>> arr = new ArrayList<>();
            for (Object o : list) {
                if (!(o instanceof Attachment a)) {
                    throw new IllegalArgumentException("Each attachment must be an instance of Attachment.");
                }
                arr.add(a.toMap());
            }
            payload.put("attachments", arr);
        }

        // Only a String value is copied; any other type is left out without an error.
        if (data.containsKey("scheduled_at")) {
            Object s = data.get("scheduled_at");
            if (s instanceof String) payload.put("scheduled_at", s);
        }

        // A present key is read through String.valueOf, so a null value becomes the text "null"
        // and fails the hex check; an absent key gets a freshly generated ID.
        if (data.containsKey("reference_id")) {
            payload.put("reference_id", validateReferenceId(String.valueOf(data.get("reference_id"))));
        } else {
            payload.put("reference_id", getReferenceId());
        }

        return payload;
    }

    /**
     * Returns the reference ID from the reply's data object. The common fields are validated
     * before the body check, so a bad address is reported even when html and plain are both
     * missing.
     */
    public String sendBasicEmail(Map<String, Object> data) throws Exception {
        Map<String, Object> payload = buildBasePayload(data);

        if (!data.containsKey("html") && !data.containsKey("plain")) {
            throw new IllegalArgumentException("Either html or plain body is required.");
        }
        // Both keys are written even if only one was given; the missing one is sent as null.
        payload.put("html", data.get("html"));
        payload.put("plain", data.get("plain"));

        JsonNode resp = sendRequest("POST", "emails", payload);
        if (resp.path("success").asBoolean(false)) {
            return resp.path("data").path("reference_id").asText();
        }
        throw new RuntimeException("The API returned an error: " + resp.path("message").asText("Unknown"));
    }

    @SuppressWarnings("unchecked")
    public String sendTemplatedEmail(Map<String, Object> data) throws Exception {
        Map<String, Object> payload = buildBasePayload(data);

        // A missing template_id reads as null, which fails both instanceof tests and throws.
        Object tid = data.get("template_id");
        if (!(tid instanceof Number) && !(tid instanceof String)) {
            throw new IllegalArgumentException("template_id must be an integer or a string.");
        }
        // Goes through text, so 42 and "42" both become 42; text that is not a whole decimal
        // number, such as "abc", makes parseInt throw NumberFormatException.
        payload.put("template_id", Integer.parseInt(String.valueOf(tid)));

        if (data.containsKey("template_data")) {
            Map<String, Object> td = (Map<String, Object>) data.get("template_data");
            // A key present with a null value is sent as an empty object instead of null.
            payload.put("template_data", td == null ? Map.of() : td);
        }

        JsonNode resp = sendRequest("POST", "emails/template", payload);
        if (resp.path("success").asBoolean(false)) {
            return resp.path("data").path("reference_id").asText();
        }
        throw new RuntimeException("The API returned an error: " + resp.path("message").asText("Unknown"));
    }

    @SuppressWarnings("unchecked")
    public List<String> sendBulkEmails(Map<String, Object> data) throws Exception {
        Object subj = data.get("subject");
        if (!(subj instanceof String subject) || subject.isBlank() || subject.length() > MAX_SUBJECT_LENGTH) {
            throw new IllegalArgumentException("Subject must be a non-empty string with a maximum length of " + MAX_SUBJECT_LENGTH + " characters.");
        }

        // Presence here means a String value; a non-string html or plain counts as absent and is
        // not sent.
        boolean hasHtml = data.get("html") instanceof String;
        boolean hasPlain = data.get("plain") instanceof String;
        boolean hasTemplate = (data.get("template_id") instanceof Number) || (data.get("template_id") instanceof String);

        if (!hasHtml && !hasPlain && !hasTemplate) {
            throw new IllegalArgumentException("You must provide either html, plain, or template_id.");
        }
        if (hasTemplate && (hasHtml || hasPlain)) {
            throw new IllegalArgumentException("template_id cannot be combined with html or plain.");
        }

        // A value that is not a List throws ClassCastException here. Between 1 and 500 messages
        // are allowed: 500 passes and 501 throws.
        List<Map<String, Object>> messages = (List<Map<String, Object>>) data.get("messages");
        if (messages == null || messages.isEmpty()) {
            throw new IllegalArgumentException("messages must be a non-empty list.");
        }
        if (messages.size() > 500) {
            throw new IllegalArgumentException("messages cannot contain more than 500 items.");
        }

        Map<String, Object> payload = new HashMap<>();
        payload.put("subject", subj);
        if (hasHtml) payload.put("html", data.get("html"));
        if (hasPlain) payload.put("plain", data.get("plain"));
        if (hasTemplate) payload.put("template_id", Integer.parseInt(String.valueOf(data.get("template_id"))));

        if (data.containsKey("tracking")) {
            Object t = data.get("tracking");
            if (!(t instanceof Boolean)) throw new IllegalArgumentException("Tracking must be a boolean.");
            payload.put("tracking", t);
        }

        if (data.containsKey("tags")) {
            Map<String, Object> tags = (Map<String, Object>) data.get("tags");
            validateAssociativeMap(tags, "tags");
            payload.put("tags", tags);
        }

        if (data.containsKey("headers")) {
            Map<String, Object> headers = (Map<String, Object>) data.get("headers");
            validateAssociativeMap(headers, "headers");
            payload.put("headers", headers);
        }

        if (data.containsKey("attachments")) {
            if (!(data.get("attachments") instanceof List<?> list)) {
                throw new IllegalArgumentException("attachments must be a List<Attachment>.");
            }
            List<Map<String, Object>> arr = new ArrayList<>();
            for (Object o : list) {
                if (!(o instanceof Attachment a)) {
                    throw new IllegalArgumentException("Each attachment must be an instance of Attachment.");
                }
                arr.add(a.toMap());
            }
            payload.put("attachments", arr);
        }

        // Messages are normalized last, after all shared fields have passed validation.
        payload.put("messages", normalizeBulkMessages(messages));

        JsonNode resp = sendRequest("POST", "emails/bulk", payload);
        if (resp.path("success").asBoolean(false)) {
            return MAPPER.convertValue(resp.path("data").path("reference_ids"),
                    new TypeReference<List<String>>() {});
        }
        throw new RuntimeException("The API returned an error: " + resp.path("message").asText("Unknown"));
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> normalizeBulkMessages(List<Map<String, Object>> messages) {
        List<Map<String, Object>> normalized = new ArrayList<>();
        int idx = 0;
        for (Map<String, Object> msg : messages) {
            if (msg == null) {
                throw new IllegalArgumentException("Each message must be a map (message index " + idx + ").");
            }
            if (!msg.containsKey("from") || !msg.containsKey("to")) {
                throw new IllegalArgumentException("Each message must include 'from' and 'to' (message index " + idx + ").");
            }

            Object from = normalizeEmailField(msg.get("from"));
            Object to = normalizeEmailFieldOrArray(msg.get("to"));
            Object cc = normalizeEmailFieldOrArray(msg.get("cc"));
            Object bcc = normalizeEmailFieldOrArray(msg.get("bcc"));
            Object reply = normalizeEmailFieldOrArray(msg.get("reply_to"));

            Map<String, Object> item = new HashMap<>();
            item.put("from", getEmailArrays(from));
            item.put("to", getEmailArrays(to));
            item.put("cc", getEmailArrays(cc));
            item.put("bcc", getEmailArrays(bcc));
            item.put("reply_to", getEmailArrays(reply));

            // A null here covers both an absent key and an explicit null, and either gets a
            // generated ID, unlike buildBasePayload where a present null fails validation.
            Object rid = msg.get("reference_id");
            item.put("reference_id", rid == null ? getReferenceId() : validateReferenceId(String.valueOf(rid)));

            if (msg.containsKey("template_data")) {
                Map<String, Object> td = (Map<String, Object>) msg.get("template_data");
                item.put("template_data", td == null ? Map.of() : td);
            }

            normalized.add(item);
            idx++;
        }
        return normalized;
    }

    /**
     * Validates the ID before any request is sent; on failure it throws, so false is never
     * returned.
     */
    public boolean deleteScheduledEmail(String referenceId) throws Exception {
        JsonNode resp = sendRequest("DELETE", "emails/scheduled/" + validateReferenceId(referenceId), null);
        System.out.println("Response: " + resp.toPrettyString());
        if (resp.path("success").asBoolean(false)) return true;
        throw new RuntimeException("The API returned an error: " + resp.path("message").asText("Unknown"));
    }

    /**
     * Bounds are checked locally: page from 1, per_page from 1 to 100. Returns only the data node,
     * and a successful reply without data is still treated as an error.
     */
    public JsonNode getScheduledEmails(int page, int perPage) throws Exception {
        if (page < 1) throw new IllegalArgumentException("page must be >= 1.");
        if (perPage < 1) throw new IllegalArgumentException("per_page must be >= 1.");
        if (perPage > 100) throw new IllegalArgumentException("per_page cannot be greater than 100.");

        JsonNode resp = sendRequest("GET", "emails/scheduled", Map.of("page", page, "per_page", perPage));

        if (resp.path("success").asBoolean(false) && resp.has("data")) {
            return resp.path("data");
        }
        throw new RuntimeException("The API returned an error: " + resp.path("message").asText("Unknown"));
    }

    /**
     * The HTTP status code is not inspected; the outcome comes only from the JSON body. Leading
     * slashes are stripped, so "/emails" and "emails" both resolve to the base URL plus "emails".
     */
    private JsonNode sendRequest(String method, String endpoint, Object data) throws Exception {
        String url = API_BASE_URL + endpoint.replaceFirst("^/+", "");

        HttpRequest.Builder b = HttpRequest.newBuilder();
        // Only a GET with a non-empty map gets a query string; for other methods a map is sent as
        // the JSON body instead.
        if ("GET".equalsIgnoreCase(method) && data instanceof Map<?, ?> map && !map.isEmpty()) {
            String qs = buildQueryString(map);
            url += (url.contains("?") ? "&" : "?") + qs;
        }

        // This timeout bounds the wait for each response, separate from the connect timeout set on
        // the client; Content-Type is sent even on GET and DELETE.
        b.uri(URI.create(url))
                .timeout(timeout)
                .header("Content-Type", "application/json")
                .header("User-Agent", "drasavo-java-sdk/1.0")
                .header("Authorization", "Bearer " + apiKey);

        if ("GET".equalsIgnoreCase(method)) {
            b.GET();
        } else if ("DELETE".equalsIgnoreCase(method)) {
            b.DELETE();
        } else {
            // A null payload on body-carrying methods is sent as an empty body, not the text
            // "null".
            String body = data == null ? "" : MAPPER.writeValueAsString(data);
            b.method(method.toUpperCase(Locale.ROOT), HttpRequest.BodyPublishers.ofString(body));
        }

        // Blocks until the whole body is read as a String; network failures and interruption
        // propagate through the throws Exception clause.
        HttpResponse<String> resp = http.send(b.build(), HttpResponse.BodyHandlers.ofString());

        JsonNode decoded;
        try {
            decoded = MAPPER.readTree(resp.body());
        } catch (Exception e) {
            throw new RuntimeException("The API response is not valid JSON: " + e.getMessage());
        }

        // Rejects any reply without a boolean success, so {"success":"true"} fails because the
        // value is a string.
        if (!decoded.has("success") || !decoded.get("success").isBoolean()) {
            throw new RuntimeException("The API response is missing the \"success\" field.");
        }
        // The cast holds because has("success") is true only on an object node; filling in
        // "Unknown" lets callers read message without null checks.
        if (!decoded.has("message") || decoded.get("message").isNull()) {
            ((ObjectNode) decoded).put("message", "Unknown");
        }
        return decoded;
    }

    /**
     * Keys and values are URL-encoded as UTF-8, with spaces as '+'; order follows the map's
     * iteration, so with Map.of the result may be page=2&per_page=50 or per_page=50&page=2.
     */
    private static String buildQueryString(Map<?, ?> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> e : params.entrySet()) {
            if (!sb.isEmpty()) sb.append('&');
            sb.append(URLEncoder.encode(String.valueOf(e.getKey()), StandardCharsets.UTF_8))
                    .append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
