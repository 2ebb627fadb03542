/*
 * Tracks one SMS wake-up attempt per vehicle for the active session and stores it as JSON under
 * "attempt.<vin>", next to the saved number under "number.<vin>" and a remembered subscription id.
 * send checks the session and number, probes the SIM state before and after the single-part check,
 * stores a "waiting" record with a monotonic deadline and boot marker, arms the timer, and then
 * hands the text to the gateway. sent receives the send result and turns the record into "sent"
 * with a shorter deadline or into a message. expire turns overdue records into a message or clears
 * them. Changes notify listener, and takeNotice returns a stored message once and erases it.
 */
package ru.dorlenix.check;

import android.app.Activity;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class SmsWakeController {
    /**
     * Returned by send when the owner session has no smsWakeText.
     */
    static final String UNAVAILABLE =
            "\u0414\u043b\u044f \u044d\u0442\u043e\u0433\u043e \u0430\u0432\u0442\u043e\u043c\u043e\u0431\u0438\u043b\u044f \u0442\u0435\u043a\u0441\u0442 SMS-\u043f\u0440\u043e\u0431\u0443\u0436\u0434\u0435\u043d\u0438\u044f \u043f\u043e\u043a\u0430 \u043d\u0435 \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043b\u0435\u043d";
    /**
     * Deadline for a "waiting" attempt, from dispatch until the send result must arrive: 120 s.
     */
    private static final long CALLBACK_MS = 120_000L;
    /**
     * How long a "sent" attempt stays busy before expire clears it: 10 s.
     */
    private static final long WAKE_MS = 10_000L;
    private final Store store;
    final Gateway gateway;
    private final TelematicsGateway.Scheduler clock;
    /**
     * Marker saved into every timed attempt. A deadline stored under a different marker is never
     * compared with monotonicMs: schedule fires at once, expire treats it as overdue, and sent
     * records the result as unknown.
     */
    private final String boot;
    Runnable listener;
    /**
     * Session whose vin scopes attempt. While it is null, attempt is null too, which the
     * session.vin uses in takeNotice, fail and expire rely on.
     */
    private AuthSession session;
    private JSONObject attempt;
    /**
     * A single instance, so clock.remove can cancel whatever run was scheduled earlier.
     */
    private final Runnable timer = this::expire;

    interface Store { String get(String key); boolean put(String key, String value); }
    interface Gateway {
        Probe probe();
        boolean singlePart(int id, String text);
        void send(int id, String number, String text, String vin, String operation);
    }

    SmsWakeController(Store store, Gateway gateway, TelematicsGateway.Scheduler clock, String boot) {
        this.store = store; this.gateway = gateway; this.clock = clock; this.boot = boot;
    }

    /**
     * Removes space separators and dash punctuation, then accepts only a plus sign, a nonzero
     * digit and 7 to 15 digits in all; otherwise returns "". Example: "+7 999 123-45-67" becomes
     * "+79991234567" (11 digits) and is kept, while "8 999 1234567" has no plus and yields "".
     */
    static String normalize(String typed) {
        String result = typed.replaceAll("[\\p{Zs}\\p{Pd}]", "");
        return result.matches("\\+[1-9][0-9]{6,14}") ? result : "";
    }
    String number(String vin) { return store.get("number." + vin); }
    /**
     * Saves only for the current session's vin, only while no attempt is busy, and only if the
     * input normalizes; a failed store.put also yields false.
     */
    boolean saveNumber(String vin, String typed) {
        String normal = normalize(typed);
        return session != null && vin.equals(session.vin) && !busy() && !normal.isEmpty()
                && store.put("number." + vin, normal);
    }

    /**
     * Passing the same session does nothing, so a running timer is not reset. Switching sessions
     * cancels the timer, reloads the new vin's attempt from the store and rearms the timer.
     */
    void scope(AuthSession next) {
        if (session == next) return;
        clock.remove(timer); session = next;
        attempt = next == null ? null : readAttempt(next.vin);
        schedule();
    }

    private JSONObject readAttempt(String vin) {
        // An empty stored value means no attempt. JSON that cannot be parsed becomes a
        // message-only record, which progress treats as idle and takeNotice hands out.
        String saved = store.get("attempt." + vin); if (saved.isEmpty()) return null;
        try { return new JSONObject(saved); }
        catch (JSONException exception) {
            return WireJson.obj("message", "\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438 SMS \u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u0435\u043d.");
        }
    }

    /**
     * Priority order: the SIM whose id equals probe.defaultId, then the remembered subscription
     * id, then the only SIM if there is exactly one. Example: two SIMs, neither is the default and
     * none is remembered, so the result is null and the caller must ask the user.
     */
    Sim selected(Probe probe) {
        String remembered = store.get("subscription");
        for (Sim sim : probe.sims) if (sim.id == probe.defaultId) return sim;
        for (Sim sim : probe.sims) if (String.valueOf(sim.id).equals(remembered)) return sim;
        return probe.sims.size() == 1 ? probe.sims.get(0) : null;
    }
    void remember(Sim sim) { store.put("subscription", String.valueOf(sim.id)); }

    /**
     * Non-empty only for the states "waiting" and "sent". Message records and unknown states give
     * "", so busy follows from this method alone.
     */
    String progress() {
        if (attempt == null) return "";
        switch (attempt.optString("state")) {
            case "waiting":
                return "\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u043c SMS\u2026";
            case "sent":
                return "\u0411\u0443\u0434\u0438\u043c \u0430\u0432\u0442\u043e\u043c\u043e\u0431\u0438\u043b\u044c\u2026";
            default:
                return "";
        }
    }
    boolean busy() { return !progress().isEmpty(); }
    /**
     * Hands out a pending message once, dropping it from memory and from the store.
     */
    String takeNotice() {
        if (attempt != null && attempt.has("message")) {
            String message = attempt.optString("message"); attempt = null;
            store.put("attempt." + session.vin, ""); return message;
        }
        return "";
    }

    /**
     * True only when SMS is supported, both permissions are granted, the probe reports no error,
     * and a SIM with the same id and slot is still listed.
     */
    private boolean available(Probe probe, Sim sent) {
        if (!probe.supported || !probe.smsPermission || !probe.phonePermission || !probe.error.isEmpty())
            return false;
        for (Sim current : probe.sims) {
            if (current.id == sent.id && current.slot == sent.slot) return true;
        }
        return false;
    }

    /**
     * Returns a message when nothing was sent: busy, a stale or null owner, or a number that
     * differs from the saved one. It returns "" once an attempt has started, including when the
     * send then throws; that failure is stored and surfaces later through takeNotice.
     */
    String send(AuthSession owner, String number, Sim sim) {
        if (busy() || owner == null || owner != session || number.isEmpty() || !number.equals(number(owner.vin)))
            return "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043A\u0438 \u043E\u0442\u043F\u0440\u0430\u0432\u043A\u0438 \u0438\u0437\u043C\u0435\u043D\u0438\u043B\u0438\u0441\u044C.";
        String text = owner.smsWakeText;
        if (text == null) return UNAVAILABLE;
        // Travels with the send and comes back in sent, tying the result to this attempt.
        String id = UUID.randomUUID().toString();
        try {
            Probe fresh = gateway.probe();
            if (!available(fresh, sim))
                return "\u0418\u0441\u0445\u043E\u0434\u044F\u0449\u0430\u044F SIM \u0438\u043B\u0438 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043D\u0438\u044F \u0438\u0437\u043C\u0435\u043D\u0438\u043B\u0438\u0441\u044C.";
            if (!gateway.singlePart(sim.id, text))
                return "\u0422\u0435\u043B\u0435\u0444\u043E\u043D \u043D\u0435 \u043C\u043E\u0436\u0435\u0442 \u043E\u0442\u043F\u0440\u0430\u0432\u0438\u0442\u044C \u0441\u043E\u043E\u0431\u0449\u0435\u043D\u0438\u0435 \u043E\u0434\u043D\u043E\u0439 SMS.";
            // Probed again after singlePart, so a SIM or permission change during that check stops
            // the send.
            if (!available(gateway.probe(), sim))
                return "\u0418\u0441\u0445\u043E\u0434\u044F\u0449\u0430\u044F SIM \u0438\u043B\u0438 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043D\u0438\u044F \u0438\u0437\u043C\u0435\u043D\u0438\u043B\u0438\u0441\u044C.";
            JSONObject waiting = timed(id, "waiting", CALLBACK_MS);
            // Persisted before gateway.send because sent reads only the store. If saving fails,
            // nothing is sent.
            if (!store.put("attempt." + owner.vin, waiting.toString()))
                return "\u041D\u0435 \u0443\u0434\u0430\u043B\u043E\u0441\u044C \u0441\u043E\u0445\u0440\u0430\u043D\u0438\u0442\u044C \u043F\u043E\u043F\u044B\u0442\u043A\u0443 \u043E\u0442\u043F\u0440\u0430\u0432\u043A\u0438 SMS.";
            // The timer is armed before the send, so a result that never arrives is still turned
            // into a message after 120 s.
            attempt = waiting; schedule();
            gateway.send(sim.id, number, text, owner.vin, id);
        } catch (SecurityException exception) {
            fail("\u041D\u0435\u0442 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043D\u0438\u044F \u043D\u0430 \u043E\u0442\u043F\u0440\u0430\u0432\u043A\u0443 SMS.");
        } catch (RuntimeException exception) {
            fail("\u0420\u0435\u0437\u0443\u043B\u044C\u0442\u0430\u0442 \u043E\u0442\u043F\u0440\u0430\u0432\u043A\u0438 SMS \u043D\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u0435\u043d.");
        }
        changed();
        return "";
    }

    /**
     * until = now + duration; for example, now 5_000 and duration 120_000 give until 125_000.
     */
    private JSONObject timed(String id, String state, long duration) {
        return WireJson.obj("id", id, "state", state, "boot", boot,
            "until", clock.monotonicMs() + duration);
    }
    private void fail(String message) {
        attempt = WireJson.obj("message", message);
        store.put("attempt." + session.vin, attempt.toString());
        clock.remove(timer);
    }

    /**
     * Drops results whose id does not match a stored "waiting" record, so repeated or stale
     * deliveries change nothing. Within the same boot and before the deadline, RESULT_OK gives
     * "sent" with a 10 s deadline and any other code gives a message containing the code. Late
     * results, or results from another boot, give the unknown-result message. The store is always
     * updated; memory changes only for the session's vin.
     */
    void sent(String vin, String id, int code) {
        JSONObject current = readAttempt(vin);
        if (current == null || !id.equals(current.optString("id"))
            || !"waiting".equals(current.optString("state"))) return;
        JSONObject result;
        if (boot.equals(current.optString("boot")) && current.optLong("until") > clock.monotonicMs()) {
            result = code == Activity.RESULT_OK
                ? timed(id, "sent", WAKE_MS) : WireJson.obj("message",
                    "\u041D\u0435 \u0443\u0434\u0430\u043B\u043E\u0441\u044C \u043E\u0442\u043F\u0440\u0430\u0432\u0438\u0442\u044C SMS. \u041A\u043E\u0434 Android: " + code);
        } else result = WireJson.obj("message",
            "\u0420\u0435\u0437\u0443\u043B\u044C\u0442\u0430\u0442 \u043E\u0442\u043F\u0440\u0430\u0432\u043A\u0438 SMS \u043D\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u0435\u043d.");
        store.put("attempt." + vin, result.toString());
        if (session != null && vin.equals(session.vin)) { attempt = result; schedule(); changed(); }
    }

    /**
     * Delay is until minus now, clamped at zero. For example, until 125_000 and now 130_000 give
     * 0. A record from another boot also gets 0, so expire handles it at once.
     */
    private void schedule() {
        clock.remove(timer);
        if (!busy()) return;
        clock.later(timer, boot.equals(attempt.optString("boot"))
            ? Math.max(0L, attempt.optLong("until") - clock.monotonicMs()) : 0L);
    }
    /**
     * An overdue "waiting" record becomes a failure message; an overdue "sent" record is cleared
     * without a notice. When the deadline has not passed yet, the timer is armed again.
     */
    void expire() {
        if (!busy()) return;
        if (!boot.equals(attempt.optString("boot")) || attempt.optLong("until") <= clock.monotonicMs()) {
            if ("waiting".equals(attempt.optString("state"))) fail(
                "\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438 SMS \u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u0435\u043d.");
            else {
                attempt = null;
                store.put("attempt." + session.vin, "");
            }
            changed();
            return;
        }
        schedule();
    }
    private void changed() { if (listener != null) listener.run(); }

    /**
     * slot is zero-based; label adds one, so slot 0 reads "SIM 1".
     */
    static final class Sim {
        final int id, slot;
        Sim(int id, int slot) { this.id = id; this.slot = slot; }
        String label() { return "SIM " + (slot + 1); }
    }
    /**
     * A snapshot of SMS support, permissions and SIMs; a non-empty error makes it unusable for
     * sending.
     */
    static final class Probe {
        final boolean supported, smsPermission, phonePermission;
        final int defaultId; final List<Sim> sims; final String error;
        Probe(boolean supported, boolean smsPermission, boolean phonePermission, int defaultId,
            List<Sim> sims, String error) {
            this.supported = supported; this.smsPermission = smsPermission;
            this.phonePermission = phonePermission; this.defaultId = defaultId;
            this.sims = sims; this.error = error;
        }
    }
}
