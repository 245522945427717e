/*
 * Holds one attachment, refusing a blank file name or empty content when built, and gives it as a
 * map keyed by filename, content and content_type.
 */
package com.drasavo;

import java.util.Map;

/**
 * Represents one file attached to an email, its content given as Base64 text.
 */
public record Attachment(String filename, String content, String contentType) {

    public Attachment {
        if (filename == null || filename.trim().isEmpty()) {
            throw new IllegalArgumentException("Attachment file name must be a non-empty string.");
        }
        if (content == null || content.isEmpty()) {
            throw new IllegalArgumentException("Attachment content must be a non-empty Base64 string.");
        }
    }

    public Map<String, Object> toMap() {
        // Map.of throws on null values, so a missing content type is left out of the map rather
        // than stored as null.
        return contentType == null
                ? Map.of("filename", filename, "content", content)
                : Map.of("filename", filename, "content", content, "content_type", contentType);
    }
}
