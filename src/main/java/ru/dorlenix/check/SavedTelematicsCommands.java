/*
 * Stores per-vehicle telematics state in SharedPreferences: a pending request, its result, a
 * history of at most 10 entries, and a cached snapshot. Each record's key is a prefix plus the
 * SHA-256 hex of origin and vin, so one pair always maps to the same four keys. Writes use
 * synchronous commit and throw IllegalStateException when saving fails. Reads reject stored text
 * longer than 131,072 characters. Saving a new request drops the old result, and storing a result
 * rewrites request and result in one edit.
 */
package ru.dorlenix.check;

import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class SavedTelematicsCommands implements TelematicsCommand.Store {
    private final SharedPreferences prefs;
    SavedTelematicsCommands(SharedPreferences prefs) { this.prefs = prefs; }

    /**
     * The 32-byte digest becomes 64 lowercase hex characters; the newline separator keeps
     * ("ab","c") and ("a","bc") from hashing the same text.
     */
    private String key(String origin, String vin) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest((origin + "\n" + vin).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 255));
            return out.toString();
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    private String get(String prefix, String origin, String vin) {
        // A missing key yields the empty string, which every reader treats as nothing stored.
        String value = prefs.getString(prefix + key(origin, vin), "");
        if (value.length() > 131_072) throw new IllegalStateException("Local state too large");
        return value;
    }

    private void commit(SharedPreferences.Editor edit) {
        // Uses commit rather than apply, so a failed write is detected and raised at once.
        if (!edit.commit()) throw new IllegalStateException("Cannot persist telematics state");
    }

    @Override public TelematicsCommand.Pending load(String origin, String vin) {
        String raw = get("request_", origin, vin);
        return raw.isEmpty() ? null
                : TelematicsCommand.Pending.parse(raw, origin, vin);
    }

    @Override public void save(TelematicsCommand.Pending pending) {
        String id = key(pending.origin, pending.vin);
        // Dropping the result in the same edit keeps an old result from pairing with the new
        // request.
        commit(prefs.edit().putString("request_" + id, pending.json().toString())
                .remove("result_" + id));
    }

    @Override public JSONObject result(String origin, String vin) {
        String raw = get("result_", origin, vin);
        return raw.isEmpty() ? null : WireJson.parse(raw);
    }

    @Override public void result(TelematicsCommand.Pending pending, JSONObject result) {
        String id = key(pending.origin, pending.vin);
        // Request and result are written in one commit, so they are saved together or not at all.
        commit(prefs.edit().putString("request_" + id, pending.json().toString())
                .putString("result_" + id, result.toString()));
    }

    @Override public void clear(String origin, String vin) {
        String id = key(origin, vin);
        commit(prefs.edit().remove("request_" + id).remove("result_" + id));
    }

    @Override public JSONArray history(String origin, String vin) {
        String raw = get("history_", origin, vin);
        // With nothing stored this is an empty array; otherwise it is the entries array of the
        // saved wrapper object.
        return raw.isEmpty() ? new JSONArray()
                : WireJson.parse(raw).optJSONArray("entries");
    }

    @Override public void history(String origin, String vin, JSONArray history) {
        // More than 10 entries are rejected, not truncated; the list is saved wrapped as an object
        // under entries.
        if (history.length() > 10) {
            throw new IllegalArgumentException("History limit");
        }
        commit(prefs.edit().putString("history_" + key(origin, vin),
                WireJson.obj("entries", history).toString()));
    }

    @Override public JSONObject cache(String origin, String vin) {
        String raw = get("snapshot_", origin, vin);
        return raw.isEmpty() ? null : WireJson.parse(raw);
    }

    @Override public void cache(String origin, String vin, JSONObject snapshot) {
        SharedPreferences.Editor edit = prefs.edit();
        String id = "snapshot_" + key(origin, vin);
        // A null snapshot deletes the cached entry rather than storing a value.
        if (snapshot == null) edit.remove(id); else edit.putString(id, snapshot.toString());
        commit(edit);
    }
}
