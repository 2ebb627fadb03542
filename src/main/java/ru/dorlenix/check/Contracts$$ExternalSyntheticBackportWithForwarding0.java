package ru.dorlenix.check;

/**
 * Declares no members, so it has no state or behaviour.
 */
public final class Contracts$$ExternalSyntheticBackportWithForwarding0 {
}
