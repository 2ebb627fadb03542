package ru.dorlenix.check;

/**
 * Holds no fields or methods; only its public default constructor exists.
 */
public final class WssBridge$$ExternalSyntheticBackportWithForwarding0 {}
