/*
 * Sorts diagnostic events into two capped JSON arrays. Types on the fixed routine list go to a
 * lane of at most 40 entries, and all others go to one of at most 140, so frequent routine samples
 * cannot evict rarer events. record picks the lane and lets coalesce fold a routine event into
 * that lane's last entry when type and payload match. Otherwise newEntry builds an entry that
 * append adds. Exceptions while recording are swallowed, dropping the event.
 */
package io.github.gartarix.tingyu.playback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Two bounded lanes keep repeated healthy-playback samples from evicting rare
 * lifecycle facts.
 */
final class DiagnosticLanes {
    static final int MAX_CRITICAL = 140;
    static final int MAX_ROUTINE = 40;

    private static final String[] ROUTINE_TYPES = {
            "queue-request",
            "queue-wait",
            "native-session-state",
            "clock",
            "heartbeat",
            "session-sample",
            "songinfo-schedule",
            "lyrics-request",
            "lyrics-cache-hit",
            "lyrics-fetch",
            "artwork-uri",
            "artwork-cache-hit",
            "artwork-fetch",
            "lyrics-apply",
            "artwork-apply",
    };

    private JSONArray critical = new JSONArray();
    private JSONArray routine = new JSONArray();

    DiagnosticLanes() {}

    /**
     * Restores lanes from saved arrays and keeps a fresh empty array for a null argument. Given
     * arrays are kept by reference, so later records change them.
     */
    DiagnosticLanes(JSONArray critical, JSONArray routine) {
        if (critical != null) this.critical = critical;
        if (routine != null) this.routine = routine;
    }

    static boolean isRoutine(String type) {
        if (type == null) return false;
        for (String routineType : ROUTINE_TYPES) {
            if (routineType.equals(type)) return true;
        }
        return false;
    }

    void record(String type, JSONObject data) {
        if (type == null) return;
        try {
            if (isRoutine(type)) {
                if (!coalesce(routine, type, data)) append(routine, newEntry(type, data), MAX_ROUTINE);
            } else {
                append(critical, newEntry(type, data), MAX_CRITICAL);
            }
        } catch (Exception ignored) {}
    }

    JSONArray critical() { return critical; }
    JSONArray routine() { return routine; }

    /**
     * Both stamps start at creation time, and coalesce later moves only "at", so "since" marks the
     * first occurrence. Null or empty data leaves out the "data" key.
     */
    static JSONObject newEntry(String type, JSONObject data) throws Exception {
        JSONObject entry = new JSONObject();
        long now = System.currentTimeMillis();
        entry.put("at", now);
        entry.put("since", now);
        entry.put("type", type);
        if (data != null && data.length() > 0) entry.put("data", data);
        return entry;
    }

    /**
     * Only the lane's last entry is checked, so heartbeat, clock, heartbeat makes three entries.
     * Payloads compare by their JSON text, with missing and empty data counted as equal, so three
     * identical heartbeats in a row leave one entry with repeat 3.
     */
    static boolean coalesce(JSONArray lane, String type, JSONObject data) throws Exception {
        if (lane.length() == 0) return false;
        JSONObject previous = lane.optJSONObject(lane.length() - 1);
        if (previous == null || !type.equals(previous.optString("type"))) return false;
        JSONObject previousData = previous.optJSONObject("data");
        String previousPayload = previousData == null ? "" : previousData.toString();
        String nextPayload = data == null || data.length() == 0 ? "" : data.toString();
        if (!previousPayload.equals(nextPayload)) return false;
        previous.put("repeat", previous.optInt("repeat", 1) + 1);
        previous.put("at", System.currentTimeMillis());
        return true;
    }

    /**
     * Trims from the front after adding, so the 41st routine entry drops the oldest one and the
     * lane keeps the newest max entries.
     */
    static void append(JSONArray lane, JSONObject entry, int max) {
        lane.put(entry);
        while (lane.length() > max) lane.remove(0);
    }
}
