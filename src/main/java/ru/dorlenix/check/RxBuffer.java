/*
 * Holds received bytes in a bounded queue that producers fill and one consumer drains in chunks of
 * any size. Producers either copy bytes in directly with offer, or first claim room with reserve
 * or awaitSpace and later commit or release that claim. Reserved bytes count against the limits,
 * so a claimed read always has room when it is committed. take joins queued blocks into one array,
 * tracking how far into the head block it has read, and wakes blocked waiters. discard closes the
 * buffer so later writes fail and waiters return; all state is guarded by the instance monitor.
 */
package ru.dorlenix.check;

import java.util.ArrayDeque;
import java.util.Arrays;

final class RxBuffer {
    /**
     * CAPACITY bounds queued plus reserved bytes, and MAX_BLOCKS bounds queued blocks plus open
     * reservations, because each reservation may become one block.
     */
    static final int CAPACITY = 20 * 1024 * 1024;
    static final int MAX_BLOCKS = 32_768;

    /**
     * One queued chunk with the timestamp given when it was added; take reuses the type to return
     * the oldest timestamp it drained.
     */
    static final class Block {
        final byte[] bytes;
        final long nanos;
        Block(byte[] bytes, long nanos) { this.bytes = bytes; this.nanos = nanos; }
    }

    /**
     * Single-use claim: active turns false on release or commit, so a second release or commit
     * does nothing.
     */
    static final class Reservation {
        private final RxBuffer owner;
        private final int bytes;
        private boolean active = true;
        private Reservation(RxBuffer owner, int bytes) { this.owner = owner; this.bytes = bytes; }
    }

    private final ArrayDeque<Block> queue = new ArrayDeque<>();
    /**
     * Bytes of the head block already consumed by take; size counts only unconsumed bytes.
     */
    private int headOffset;
    private int size;
    private int reserved;
    private int reservations;
    private int peak;
    private long received;
    private long taken;
    private long discarded;
    private boolean closed;

    /**
     * Free room is CAPACITY minus queued and reserved bytes; e.g. with size 20,971,440 and
     * reserved 40, 40 bytes remain, so 32 fits and 64 does not.
     */
    private boolean fits(int bytes) {
        return !closed
                && bytes <= CAPACITY - size - reserved
                && queue.size() + reservations < MAX_BLOCKS;
    }

    /**
     * Does not block: returns null when the buffer is full or closed. A claim may not exceed one
     * SerialFrame.BLOCK.
     */
    synchronized Reservation reserve(int bytes) {
        if (bytes < 1 || bytes > SerialFrame.BLOCK) throw new IllegalArgumentException("Invalid reservation");
        if (!fits(bytes)) return null;
        reserved += bytes;
        reservations++;
        return new Reservation(this, bytes);
    }

    interface Running { boolean active(); }

    /**
     * Waits on the monitor until release, take, clear or wake calls notifyAll, and rechecks after
     * every wake-up. Returns null once running stops or the buffer closes.
     */
    synchronized Reservation awaitSpace(int bytes, Running running)
            throws InterruptedException {
        if (bytes < 1 || bytes > SerialFrame.BLOCK) {
            throw new IllegalArgumentException("Invalid reservation");
        }
        while (running.active() && !closed && !fits(bytes)) wait();
        return running.active() && !closed ? reserve(bytes) : null;
    }

    /**
     * Lets a caller whose Running has turned false break waiters out of awaitSpace.
     */
    synchronized void wake() { notifyAll(); }

    synchronized void release(Reservation reservation) {
        // Null, foreign or finished reservations are ignored, so releasing twice does not corrupt
        // the counters.
        if (reservation == null || reservation.owner != this || !reservation.active) return;
        reserved -= reservation.bytes;
        reservations--;
        reservation.active = false;
        notifyAll();
    }

    /**
     * Returns false and leaves the claim open on bad arguments. Otherwise it always frees the
     * claim first; committing less is allowed, e.g. reserving 4096 and committing 100 queues 100
     * bytes and frees all 4096. After close, the bytes count as discarded and false is returned.
     */
    synchronized boolean commit(Reservation reservation, byte[] bytes, int length, long nanos) {
        if (reservation == null || reservation.owner != this || !reservation.active
                || length < 0 || length > reservation.bytes || length > bytes.length) {
            return false;
        }
        release(reservation);
        if (length == 0) return true;
        if (closed) {
            discarded += length;
            return false;
        }
        if (length > 0) add(Arrays.copyOf(bytes, length), nanos);
        return true;
    }

    /**
     * Non-blocking and copies the caller's array; an empty array queues nothing and just reports
     * whether the buffer is still open.
     */
    synchronized boolean offer(byte[] bytes, long nanos) {
        if (bytes.length == 0) return !closed;
        if (!fits(bytes.length)) return false;
        add(bytes.clone(), nanos);
        return true;
    }

    /**
     * Takes ownership of the array, so callers pass a fresh copy.
     */
    private void add(byte[] owned, long nanos) {
        queue.add(new Block(owned, nanos));
        size += owned.length;
        received += owned.length;
        peak = Math.max(peak, size);
    }

    synchronized Block take(int max) { return take(max, 0L, 0L); }

    /**
     * With waitNanos above zero, a short batch is held back until max bytes are queued or the
     * oldest block has waited long enough. E.g. max 4096, 100 queued, oldest 2 ms old, waitNanos 5
     * ms gives null; after 5 ms the 100 bytes come out.
     */
    synchronized Block take(int max, long now, long waitNanos) {
        if (max <= 0 || queue.isEmpty()) return null;
        long oldest = queue.element().nanos;
        if (waitNanos > 0 && size < max && now - oldest < waitNanos) return null;
        int count = Math.min(max, size);
        byte[] bytes = new byte[count];
        int copied = 0;
        while (copied < count) {
            Block head = queue.element();
            // Copies either the rest of the head block or only what the result still needs.
            int step = Math.min(count - copied, head.bytes.length - headOffset);
            System.arraycopy(head.bytes, headOffset, bytes, copied, step);
            copied += step;
            headOffset += step;
            if (headOffset == head.bytes.length) {
                queue.remove();
                headOffset = 0;
            }
        }
        size -= count;
        taken += count;
        // Freed space may let awaitSpace waiters proceed.
        notifyAll();
        return new Block(bytes, oldest);
    }

    synchronized int size() { return size; }

    synchronized int reserved() { return reserved; }

    synchronized int peak() { return peak; }

    synchronized boolean closed() { return closed; }

    synchronized String stats() {
        return "rx_bytes=" + size
                + " rx_peak=" + peak
                + " rx_reserved=" + reserved
                + " rx_blocks=" + queue.size()
                + " rx_received=" + received
                + " rx_taken=" + taken
                + " rx_discarded=" + discarded;
    }

    /**
     * Drops queued data and counts it as discarded; open reservations stay, so their later commits
     * still work.
     */
    synchronized void clear() {
        discarded += size;
        queue.clear();
        headOffset = 0;
        size = 0;
        notifyAll();
    }

    synchronized void discard() {
        // Set before clearing, so fits rejects every later write and woken waiters return null.
        closed = true;
        clear();
    }
}
