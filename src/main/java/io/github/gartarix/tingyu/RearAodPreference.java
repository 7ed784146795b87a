package io.github.gartarix.tingyu;

/** Keeps the last known value while the stored preference is unavailable. */
final class RearAodPreference {
    private Boolean value;
    private boolean available;

    /**
     * A null value marks the preference unavailable but keeps the cached value. This returns false
     * until a non-null value has been stored.
     */
    boolean update(Boolean stored) {
        available = stored != null;
        if (available) value = stored;
        return enabled();
    }

    boolean enabled() {
        return Boolean.TRUE.equals(value);
    }

    String status() {
        if (available) return enabled() ? "enabled" : "disabled";
        return value == null ? "unknown" : "unavailable-cached";
    }
}
