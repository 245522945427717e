// A small stand-in for the Drasavo e-mail API, used by the tests and the example: it serves the
// calls that DrasavoClient makes on 127.0.0.1, keeps scheduled e-mails in memory and, in place of
// sending an e-mail, prints one line with its reference id, recipients and subject.
package com.drasavo.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DrasavoApiStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String PREFIX = "/api/v2/";

    private final String apiKey;
    private final Map<String, JsonNode> scheduled = new LinkedHashMap<>();

    private DrasavoApiStub(String apiKey) {
        this.apiKey = apiKey;
    }

    public static HttpServer start(int port, String apiKey) throws IOException {
        DrasavoApiStub stub = new DrasavoApiStub(apiKey);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PREFIX, stub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8025;
        HttpServer server = start(port, args.length > 1 ? args[1] : "test-key");
        System.out.println("Drasavo API stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + PREFIX);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!("Bearer " + apiKey).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, false, "Invalid API key.", null);
                return;
            }
            String path = ex.getRequestURI().getPath().substring(PREFIX.length());
            String route = ex.getRequestMethod() + " " + path;
            switch (route) {
                case "POST emails" -> sendOne(ex, List.of("html", "plain"));
                case "POST emails/template" -> sendOne(ex, List.of("template_id"));
                case "POST emails/bulk" -> sendBulk(ex);
                case "GET emails/scheduled" -> listScheduled(ex);
                default -> {
                    if (route.startsWith("DELETE emails/scheduled/")) {
                        deleteScheduled(ex, path.substring("emails/scheduled/".length()));
                    } else {
                        reply(ex, 404, false, "Not found.", null);
                    }
                }
            }
        }
    }

    private void sendOne(HttpExchange ex, List<String> content) throws IOException {
        JsonNode body = MAPPER.readTree(ex.getRequestBody());
        for (String field : List.of("from", "to", "subject", "reference_id")) {
            if (!body.hasNonNull(field)) {
                reply(ex, 422, false, "The " + field + " field is required.", null);
                return;
            }
        }
        if (content.stream().noneMatch(body::hasNonNull)) {
            reply(ex, 422, false, "The " + String.join(" or ", content) + " field is required.", null);
            return;
        }
        String referenceId = body.get("reference_id").asText();
        if (body.hasNonNull("scheduled_at")) {
            scheduled.put(referenceId, body);
        } else {
            printSent(referenceId, body, body.get("subject").asText());
        }
        reply(ex, 200, true, "Email accepted.", Map.of("reference_id", referenceId));
    }

    private void sendBulk(HttpExchange ex) throws IOException {
        JsonNode body = MAPPER.readTree(ex.getRequestBody());
        List<String> ids = new ArrayList<>();
        for (JsonNode message : body.path("messages")) {
            String referenceId = message.path("reference_id").asText();
            printSent(referenceId, message, body.path("subject").asText());
            ids.add(referenceId);
        }
        reply(ex, 200, true, "Emails accepted.", Map.of("reference_ids", ids));
    }

    private void listScheduled(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        int perPage = Integer.parseInt(query.getOrDefault("per_page", "10"));
        List<JsonNode> all = new ArrayList<>(scheduled.values());
        int from = Math.min((page - 1) * perPage, all.size());
        Map<String, Object> data = Map.of("page", page, "per_page", perPage, "total", all.size(),
                "emails", all.subList(from, Math.min(from + perPage, all.size())));
        reply(ex, 200, true, "Scheduled emails.", data);
    }

    private void deleteScheduled(HttpExchange ex, String referenceId) throws IOException {
        if (scheduled.remove(referenceId) == null) {
            reply(ex, 404, false, "Scheduled email not found.", null);
        } else {
            reply(ex, 200, true, "Scheduled email deleted.", null);
        }
    }

    private static void printSent(String referenceId, JsonNode email, String subject) {
        List<String> recipients = new ArrayList<>();
        for (String field : List.of("to", "cc", "bcc")) {
            recipients.addAll(email.path(field).findValuesAsText("address"));
        }
        System.out.println("Sent " + referenceId + " to " + String.join(", ", recipients) + ": " + subject);
    }

    private static void reply(HttpExchange ex, int status, boolean success, String message, Object data) throws IOException {
        ObjectNode out = MAPPER.createObjectNode();
        out.put("success", success);
        out.put("message", message);
        out.set("data", MAPPER.valueToTree(data));
        byte[] bytes = MAPPER.writeValueAsBytes(out);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
