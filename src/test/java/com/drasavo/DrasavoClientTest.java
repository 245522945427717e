/*
 * Runs DrasavoClient against DrasavoApiStub on a local port. The tests cover each send path,
 * listing and deleting scheduled e-mails, argument checks expected as IllegalArgumentException,
 * and API errors passed to the caller. The stub and the client are shared by all tests, so e-mails
 * scheduled by one test stay in the stub for the rest. Each case starts from a valid e-mail or
 * bulk map and changes only the fields under test.
 */
package com.drasavo;

import com.drasavo.stub.DrasavoApiStub;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DrasavoClientTest {

    private static final String KEY = "test-key";
    /**
     * Reference ids that the client fills in itself, when a request gives none, are expected to be
     * 24 lower-case hex characters.
     */
    private static final String HEX24 = "[0-9a-f]{24}";
    /**
     * Built with Map.of, so it is immutable, and tests copy it before adding a reference_id.
     */
    private static final Map<String, Object> MESSAGE = Map.of("from", new EmailAddress("sender@example.com"),
            "to", new EmailAddress("carol@example.com"));

    private static HttpServer server;
    private static DrasavoClient client;

    @BeforeAll
    static void startStub() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        server = DrasavoApiStub.start(0, KEY);
        // DrasavoClient reads the setting once, when it is first loaded: that is here.
        System.setProperty("drasavo.api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v2/");
        client = new DrasavoClient(KEY);
    }

    @AfterAll
    static void stopStub() {
        server.stop(0);
    }

    /** A valid basic e-mail, changed by key/value pairs: a null value removes the key. */
    private static Map<String, Object> email(Object... changes) {
        // A mutable HashMap, because change puts and removes keys and a Map.of map would throw on
        // both.
        Map<String, Object> data = new HashMap<>();
        data.put("from", new EmailAddress("sender@example.com", "Sender"));
        data.put("to", List.of(new EmailAddress("alice@example.com"), new EmailAddress("bob@example.com")));
        data.put("subject", "Hello");
        data.put("plain", "Hello there.");
        return change(data, changes);
    }

    private static Map<String, Object> bulk(Object... changes) {
        Map<String, Object> data = new HashMap<>();
        data.put("subject", "News");
        data.put("html", "<p>News</p>");
        data.put("messages", List.of(MESSAGE));
        return change(data, changes);
    }

    /**
     * Reads changes as alternating key and value: change(data, "plain", null, "template_id", 42)
     * removes plain and sets template_id to 42. An odd count throws on the last key.
     */
    private static Map<String, Object> change(Map<String, Object> data, Object... changes) {
        for (int i = 0; i < changes.length; i += 2) {
            if (changes[i + 1] == null) data.remove((String) changes[i]);
            else data.put((String) changes[i], changes[i + 1]);
        }
        return data;
    }

    private static List<String> scheduledIds() throws Exception {
        // Collects every reference_id under emails from the first page of up to 10, so ids on
        // later pages are not seen.
        return client.getScheduledEmails(1, 10).path("emails").findValuesAsText("reference_id");
    }

    private static void assertFails(Class<? extends Exception> type, String message, Executable call) {
        assertTrue(assertThrows(type, call).getMessage().contains(message), message);
    }

    @Test
    void sendsBasicEmail() throws Exception {
        String id = client.getReferenceId();
        Map<String, Object> data = email("reference_id", id,
                "cc", new EmailAddress("carol@example.com", "Carol"),
                "tags", Map.of("campaign", "welcome"),
                "attachments", List.of(new Attachment("hello.txt", "SGVsbG8=", "text/plain")));
        // Map.copyOf gives an immutable map, so the call also fails if the client writes into the
        // map it is given.
        assertEquals(id, client.sendBasicEmail(Map.copyOf(data)));
    }

    @Test
    void sendsTemplatedEmail() throws Exception {
        // Removes plain and adds the template fields; with no reference_id given, the returned id
        // must be one the client generated.
        Map<String, Object> data = email("plain", null, "template_id", 42, "template_data", Map.of("name", "Alice"));
        assertTrue(client.sendTemplatedEmail(data).matches(HEX24));
    }

    @Test
    void sendsBulkEmails() throws Exception {
        String id = client.getReferenceId();
        // Only the first message carries its own id, and the stub returns ids in message order, so
        // index 1 must be a generated id.
        Map<String, Object> first = change(new HashMap<>(MESSAGE), "reference_id", id);
        List<String> ids = client.sendBulkEmails(bulk("messages", List.of(first, MESSAGE)));
        assertEquals(2, ids.size());
        assertEquals(id, ids.get(0));
        assertTrue(ids.get(1).matches(HEX24));
    }

    @Test
    void listsScheduledEmails() throws Exception {
        // A scheduled_at value makes the stub keep the e-mail instead of printing it, which is
        // what puts it on the scheduled list.
        String id = client.sendBasicEmail(email("scheduled_at", "2030-01-01T09:00:00Z"));
        assertTrue(scheduledIds().contains(id));
    }

    @Test
    void deletesScheduledEmail() throws Exception {
        String id = client.sendBasicEmail(email("scheduled_at", "2030-01-01T09:00:00Z"));
        assertTrue(client.deleteScheduledEmail(id));
        assertFalse(scheduledIds().contains(id));
    }

    @Test
    void rejectsInvalidEmailsBeforeSending() {
        // Each case breaks one rule and matches only a fragment of the message: a blank or
        // over-long subject, a missing from or to, no body text, a 6-character reference_id, an
        // over-long tag key, and then checks inside the EmailAddress and Attachment constructors.
        Class<IllegalArgumentException> iae = IllegalArgumentException.class;
        assertFails(iae, "Subject", () -> client.sendBasicEmail(email("subject", " ")));
        assertFails(iae, "Subject", () -> client.sendBasicEmail(email("subject", "x".repeat(DrasavoClient.MAX_SUBJECT_LENGTH + 1))));
        assertFails(iae, "from and to", () -> client.sendBasicEmail(email("from", null)));
        assertFails(iae, "from and to", () -> client.sendBasicEmail(email("to", null)));
        assertFails(iae, "html or plain", () -> client.sendBasicEmail(email("plain", null)));
        assertFails(iae, "reference_id", () -> client.sendBasicEmail(email("reference_id", "abc123")));
        assertFails(iae, "length limits", () -> client.sendBasicEmail(email("tags", Map.of("k".repeat(DrasavoClient.MAX_ASSOCIATIVE_MAP_KEY_LENGTH + 1), "v"))));
        assertFails(iae, "Invalid email address", () -> new EmailAddress("alice@example"));
        assertFails(iae, "Display name", () -> new EmailAddress("alice@example.com", " "));
        assertFails(iae, "file name", () -> new Attachment("", "SGVsbG8=", null));
    }

    @Test
    void rejectsInvalidBulkAndPagingBeforeSending() {
        Class<IllegalArgumentException> iae = IllegalArgumentException.class;
        // bulk() already sets html, so adding template_id mixes the two; 501 copies is one over
        // the 500-message limit.
        assertFails(iae, "cannot be combined", () -> client.sendBulkEmails(bulk("template_id", 7)));
        assertFails(iae, "non-empty list", () -> client.sendBulkEmails(bulk("messages", List.of())));
        assertFails(iae, "more than 500", () -> client.sendBulkEmails(bulk("messages", Collections.nCopies(501, MESSAGE))));
        assertFails(iae, "page", () -> client.getScheduledEmails(0, 10));
        assertFails(iae, "per_page", () -> client.getScheduledEmails(1, 101));
    }

    @Test
    void apiErrorsReachTheCaller() {
        // email() is valid, so the failure comes from the stub's 401 reply, whose message the
        // client prefixes.
        assertFails(RuntimeException.class, "The API returned an error: Invalid API key.",
                () -> new DrasavoClient("wrong").sendBasicEmail(email()));
        // A freshly fetched id was never scheduled, so the stub answers 404.
        assertFails(RuntimeException.class, "The API returned an error: Scheduled email not found.",
                () -> client.deleteScheduledEmail(client.getReferenceId()));
    }
}
