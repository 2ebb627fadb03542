package ru.dorlenix.check;

/** Текущее server-UTC из последней успешной базы и её монотонной привязки. */
final class TelematicsTime {
    private long utc = -1;
    private long anchor;

    void sample(long serverUtcMs, long elapsedMs) {
        // A negative value means no server time, so the base is kept.
        if (serverUtcMs < 0) return;
        // База не откатывается назад при более старом серверном времени.
        utc = utc < 0 ? serverUtcMs : Math.max(now(elapsedMs), serverUtcMs);
        anchor = elapsedMs;
    }

    long now(long elapsedMs) {
        // The -1 result means the time is unknown; an elapsed value before the anchor adds
        // nothing.
        return utc < 0 ? -1 : utc + Math.max(0, elapsedMs - anchor);
    }

    void clear() {
        utc = -1;
    }

    static long parse(String value) {
        // A null string gives -1, and an unparseable string raises PROTOCOL_ERROR.
        if (value == null) return -1;
        try {
            return AuthProtocol.timestamp(value);
        } catch (AuthException wireRejection) {
            throw WireJson.fault("PROTOCOL_ERROR");
        }
    }
}
