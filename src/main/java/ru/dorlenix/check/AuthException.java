/*
 * Checked exception pairing a machine-readable code with a user-facing message.
 */
package ru.dorlenix.check;

final class AuthException extends Exception {
    final String code;
    AuthException(String code, String message) { super(message); this.code = code; }
}
