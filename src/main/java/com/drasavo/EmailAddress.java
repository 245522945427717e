/*
 * Holds a validated sender or recipient address with an optional display name and turns it into
 * the map shape the client serializes to JSON.
 */
package com.drasavo;

import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Represents one email recipient (sender, "to", "cc", "bcc", "reply_to").
 */
public record EmailAddress(String address, String displayName) {

    private static final Pattern EMAIL_RE =
            Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    public EmailAddress {
        if (address == null || address.trim().isEmpty()) {
            throw new IllegalArgumentException("Email address must be a non-empty string.");
        }
        if (!EMAIL_RE.matcher(address).matches()) {
            throw new IllegalArgumentException("Invalid email address format: " + address);
        }
        // Null means no name; blank text is rejected.
        if (displayName != null && displayName.trim().isEmpty()) {
            throw new IllegalArgumentException("Display name must be a non-empty string or null.");
        }
    }

    public EmailAddress(String address) {
        this(address, null);
    }

    /**
     * Map.of rejects null values, so a missing display name drops the key instead of mapping it to
     * null.
     */
    public Map<String, Object> toMap() {
        return displayName == null
                ? Map.of("address", address)
                : Map.of("address", address, "display_name", displayName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EmailAddress that)) return false;
        return address.equals(that.address) && Objects.equals(displayName, that.displayName);
    }
}
