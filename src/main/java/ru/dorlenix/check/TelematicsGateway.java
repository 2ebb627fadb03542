/*
 * Defines a callback-based gateway for telemetry reads and vehicle commands, along with the value
 * objects it hands back. read reports a Reading through Done, and submit and lookup report a
 * CommandReply through CommandDone. By default both command calls answer at once with an
 * UNSUPPORTED reply, status 0 and no result, so an implementation without control needs only
 * cancel and read. Scheduler offers delayed tasks and a monotonic clock. Both value classes carry
 * either data or an error code, and serverNow is -1 when the shorter constructor is used.
 */
package ru.dorlenix.check;

/**
 * Чтение телеметрии и отправка команд автомобилю.
 */
interface TelematicsGateway {
    void cancel();

    void read(AuthSession session, boolean detail, Done done);

    /**
     * The default calls back synchronously, before returning, so the caller is never left waiting
     * for a reply.
     */
    default void submit(AuthSession session, TelematicsCommand.Pending pending, CommandDone done) {
        done.accept(new CommandReply(null, "UNSUPPORTED", "Управление не поддерживается", 0));
    }

    default void lookup(AuthSession session, TelematicsCommand.Pending pending, CommandDone done) {
        done.accept(new CommandReply(null, "UNSUPPORTED", "Управление не поддерживается", 0));
    }

    interface Done {
        void accept(Reading reading);
    }

    interface CommandDone {
        void accept(CommandReply reply);
    }

    /** Отложенные задачи и монотонные часы. */
    interface Scheduler {
        void later(Runnable task, long delay);

        void remove(Runnable task);
        long monotonicMs();
    }

    final class CommandReply {
        final TelematicsCommand.Result result;
        final String code;
        final String message;
        final int status;
        final long serverNow;

        CommandReply(TelematicsCommand.Result result, String code, String message, int status) {
            this(result, code, message, status, -1);
        }

        CommandReply(TelematicsCommand.Result result, String code, String message, int status, long serverNow) {
            this.result = result;
            this.code = code;
            this.message = message;
            this.status = status;
            this.serverNow = serverNow;
        }
    }

    final class Reading {
        final TelematicsState.Capabilities capabilities;
        final TelematicsState.Snapshot snapshot;
        final String code;
        final String message;
        final int httpStatus;
        final long serverNow;

        Reading(TelematicsState.Capabilities capabilities, TelematicsState.Snapshot snapshot,
                String code, String message, int httpStatus) {
            this(capabilities, snapshot, code, message, httpStatus, -1);
        }

        Reading(TelematicsState.Capabilities capabilities, TelematicsState.Snapshot snapshot,
                String code, String message, int httpStatus, long serverNow) {
            this.capabilities = capabilities;
            this.snapshot = snapshot;
            this.code = code;
            this.message = message;
            this.httpStatus = httpStatus;
            this.serverNow = serverNow;
        }

        static Reading ok(TelematicsState.Capabilities capabilities, TelematicsState.Snapshot snapshot) {
            return new Reading(capabilities, snapshot, "", "", 200);
        }

        /**
         * Error status comes only from code, not from httpStatus: ok passes an empty code with
         * 200, and any non-empty code counts as an error, so code must never be null.
         */
        boolean error() {
            return !code.isEmpty();
        }
    }
}
