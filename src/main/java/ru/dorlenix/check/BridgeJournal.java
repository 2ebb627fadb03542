/*
 * Keeps a rotating on-disk diagnostic log of bridge and HTTP events and does all file work on one
 * background thread. Sessions and http() pass space-separated key=value details through
 * safeFields, and recordLine stamps the result with UTC time, version, session and operation ids,
 * and the current drop count before queueing the append. append rotates bridge.0.log through
 * bridge.3.log once the newest file would pass 512 KiB. snapshot and fileSnapshot read the files
 * back oldest first. copy and export run them on the writer thread, so they see every record
 * queued ahead of them. When the queue is full, a record is counted as dropped, and important work
 * may evict pending unimportant work.
 */
package ru.dorlenix.check;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

final class BridgeJournal implements AutoCloseable {
  /**
   * Receives the text built by copy or export, or null when the request could not be queued or was
   * evicted from the queue.
   */
  interface Copy { void ready(String text); }

  static final int FILES = 4;
  static final int FILE_BYTES = 512 * 1024;
  /**
   * 4 × 524288 = 2097152 bytes, the most fileSnapshot reads across all files.
   */
  static final int LIMIT = FILES * FILE_BYTES;
  /**
   * 98304 bytes, the size of the tail that snapshot returns.
   */
  static final int COPY_BYTES = 96 * 1024;
  /**
   * Whitelist for safeFields: a field whose key is not listed here is left out of the record
   * without notice.
   */
  private static final Set<String> KEYS = new HashSet<>(Arrays.asList(("event stage code primary secondary present stale_or_duplicate stale_or_detached usb reader exception accounting lost current phase full_ack rx_bytes rx_peak rx_reserved rx_blocks rx_received usb_received rx_taken rx_discarded rx_sent tx_written credit requested returned observed_ns processed_ns evidence generation connection wait_id usb_epoch granted waits wait_ns cancelled duration_ns vid pid port baud dtr rts reason reader_usb owns_reader read_timeout_ms read_started_ns read_ended_ns read_duration_ns last_data_ns stop_requested stop_requested_ns close_requested close_requested_ns close_reason is_open request attempt method server path status retry cause_1 cause_2 cause_3 cause_4 write_id endpoint_out native_called write_timeout_ms write_started_ns write_ended_ns write_duration_ns connected_before connected close_before write_count write_bytes write_max_duration_ns write_first_ns write_last_ns first_write_id last_write_id seq offset ack_queued").split(" ")));
  private final File directory; private final String version;
  /**
   * One thread with a queue of 128 tasks; once the queue is full, execute throws
   * RejectedExecutionException, which enqueue handles.
   */
  private final ThreadPoolExecutor writer = new ThreadPoolExecutor(
      1, 1, 10L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(128), r -> {
        Thread t = new Thread(r, "tbox-journal"); t.setDaemon(true); return t;
      });
  /**
   * Counts records lost in this process; every written line carries its value at write time as
   * log_dropped.
   */
  private final AtomicLong dropped = new AtomicLong();
  /**
   * Class name of the last storage exception from append; it is never reset, so later successful
   * writes still show it.
   */
  private volatile String storageError = "";

  BridgeJournal(File directory, String version) {
    this.directory = directory;
    // Each character outside the allowed set becomes an underscore, so "0.12.4 beta" is written as
    // "0.12.4_beta" and cannot split a record's space-separated fields.
    this.version = version.replaceAll("[^0-9A-Za-z._-]", "_");
    // Lets the single writer thread end after 10 s idle; the executor starts a new one for the
    // next task.
    writer.allowCoreThreadTimeOut(true);
  }

  /**
   * The bridge_start record is queued before the caller gets the session.
   */
  Session session() { Session session = new Session(); session.record("event=bridge_start"); return session; }
  /**
   * HTTP records have no session, so they show bridge=none operation=none and may be dropped when
   * the queue is full.
   */
  void http(String fields) { recordLine(null, fields, false); }

  static String safeCode(String code) {
    // "USB_LOST" passes unchanged; "usb_lost", null or a code longer than 64 characters becomes
    // UNSPECIFIED_ERROR.
    return code != null && code.matches("[A-Z][A-Z0-9_]{0,63}") ? code : "UNSPECIFIED_ERROR";
  }

  private static String safeFields(String detail) {
    StringBuilder safe = new StringBuilder();
    // Only the first 4096 characters are parsed; a token cut at that point is kept only if its
    // shortened value still matches.
    for (String part : detail.substring(0, Math.min(detail.length(), 4096)).split(" ")) {
      int split = part.indexOf('=');
      // Skips tokens with no '=' and tokens that start with '='.
      if (split < 1) continue;
      String key = part.substring(0, split), value = part.substring(split + 1);
      // Example: "event=usb_open vid=0x1a86 foo=1 path=/a b" yields " event=usb_open vid=0x1a86
      // path=/a", because foo is not whitelisted and b has no '='. Values for exception and
      // cause_N may contain '$', server values may contain '/' and brackets, and path values may
      // contain '/'.
      String pattern = key.equals("exception") || key.startsWith("cause_") ? "[A-Za-z0-9_.$]{1,160}"
          : key.equals("server") ? "[A-Za-z0-9_.:/\\[\\]-]{1,320}"
              : key.equals("path") ? "[A-Za-z0-9_./-]{1,160}" : "[A-Za-z0-9_.:-]{1,160}";
      if (KEYS.contains(key) && value.matches(pattern)) safe.append(' ').append(key).append('=').append(value);
    }
    return safe.toString();
  }

  private void recordLine(Session session, String detail, boolean important) {
    // The time is taken when the event is recorded rather than when it is written, and filtering
    // runs on the caller's thread.
    long at = System.currentTimeMillis(); final String fields = safeFields(detail);
    // The operation is read now because it is volatile and may change before the task runs.
    final String operation = session == null ? "none" : session.operation;
    enqueue(() -> {
      SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
      time.setTimeZone(TimeZone.getTimeZone("UTC"));
      // dropped is read when the line is written, so it includes losses up to that moment.
      append("time=" + time.format(new Date(at)) + " apk=" + version + " bridge="
          + (session == null ? "none" : session.id) + " operation=" + operation + " log_dropped=" + dropped.get() + fields + "\n");
    }, important);
  }

  private void enqueue(Runnable task, boolean important) {
    enqueue(task, important, () -> {});
  }

  /**
   * On rejection, important work frees one slot by removing the first pending unimportant Work, or
   * else the queue head of either kind, and runs that item's rejected callback. It then retries
   * once, and a second failure counts another drop and runs its own callback. After a successful
   * retry, the single earlier increment stands for the evicted entry. Unimportant work and work
   * arriving after shutdown simply run their callback.
   */
  private void enqueue(Runnable task, boolean important, Runnable rejected) {
    Work work = new Work(task, important, rejected);
    try { writer.execute(work); }
    catch (RejectedExecutionException e) {
      dropped.incrementAndGet();
      if (important && !writer.isShutdown()) {
        Runnable removed = null;
        for (Runnable pending : writer.getQueue()) {
          if (pending instanceof Work && !((Work) pending).important && writer.getQueue().remove(pending)) {
            removed = pending;
            break;
          }
        }
        // poll can also take important work, or return null if the queue has emptied in the
        // meantime.
        if (removed == null) removed = writer.getQueue().poll();
        if (removed instanceof Work) ((Work) removed).rejected.run();
        try { writer.execute(work); } catch (RejectedExecutionException e2) {
          dropped.incrementAndGet(); rejected.run();
        }
      } else rejected.run();
    }
  }

  /**
   * Index 0 is always the file being appended to; higher indexes are older.
   */
  private File file(int index) { return new File(directory, "bridge." + index + ".log"); }

  private void append(String line) {
    try {
      // The directory is checked on every append, so it is created again if it has been removed.
      if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Directory unavailable");
      byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
      // A line longer than 4096 UTF-8 bytes is counted as dropped and never written.
      if (bytes.length > 4096) { dropped.incrementAndGet(); return; }
      // Example: bridge.0 at 524000 bytes plus a 300-byte line makes 524300 > 524288, so bridge.3
      // is deleted and 2→3, 1→2, 0→1 are renamed in that descending order, so no rename lands on
      // an existing file.
      if (file(0).length() + bytes.length > FILE_BYTES) {
        if (file(FILES - 1).exists() && !file(FILES - 1).delete()) throw new IOException("Rotation failed");
        for (int i = FILES - 2; i >= 0; i--) {
          if (file(i).exists() && !file(i).renameTo(file(i + 1))) throw new IOException("Rotation failed");
        }
      }
      try (FileOutputStream out = new FileOutputStream(file(0), true)) { out.write(bytes); }
    } catch (IOException | SecurityException e) { storageError = e.getClass().getName(); }
  }

  void copy(Copy callback) {
    // Queued as important, so it waits behind earlier records. The callback runs on the writer
    // thread, or gets null if the task is rejected or evicted.
    enqueue(() -> callback.ready(snapshot()), true, () -> callback.ready(null));
  }

  void export(Copy callback) {
    enqueue(() -> callback.ready(fileSnapshot()), true, () -> callback.ready(null));
  }

  /**
   * Concatenates bridge.3 down to bridge.0 (oldest first), stopping at LIMIT, under a header with
   * byte and file counts, the time span, the drop count and read errors.
   */
  private String fileSnapshot() {
    StringBuilder records = new StringBuilder(); StringBuilder errors = new StringBuilder(storageError);
    long bytes = 0; int files = 0;
    for (int i = FILES - 1; i >= 0; i--) {
      File source = file(i);
      if (!source.exists()) continue;
      files++;
      try (InputStream in = new FileInputStream(source)) {
        ByteArrayOutputStream part = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
        int n; while (bytes < LIMIT && (n = in.read(buffer, 0, (int) Math.min(buffer.length, LIMIT - bytes))) > 0) {
          part.write(buffer, 0, n); bytes += n;
        }
        records.append(new String(part.toByteArray(), StandardCharsets.UTF_8));
      } catch (IOException | SecurityException e) { errors.append(" bridge.").append(i).append(": ").append(e.getClass().getName()); }
    }
    // first and last become the text between "time=" and the first space of the earliest and
    // latest such line; the placeholder text stays when there is none.
    String first = "нет записей", last = first;
    for (String line : records.toString().split("\n")) {
      if (line.startsWith("time=")) {
        int end = line.indexOf(' ');
        if (end > 5) { if (first.equals("нет записей")) first = line.substring(5, end); last = line.substring(5, end); }
      }
    }
    return "Локальная диагностика HTTP и USB/WSS. Это не полный серверный stdout/stderr.\n"
        + "Весь доступный журнал: " + bytes + " байт, файлов: " + files
        + ". Ротация: 4 × 512 КиБ (2 МиБ); более старые записи могли быть удалены.\n"
        + "Период сохранённых записей: " + first + " — " + last + ".\n"
        + "Пропущено записей в текущем процессе: " + dropped.get()
        + "; прежние значения log_dropped находятся в записях.\n"
        + "Ошибки чтения/хранилища: " + (errors.length() == 0 ? "нет" : errors)
        + ".\nlost=0 отражает только известные потери, не доказывает сохранность внутри неудачного native read.\n"
        + records;
  }

  /**
   * skip is the number of bytes before the last 96 KiB. Example: files 3..0 of 512000, 512000,
   * 512000 and 10000 bytes give total 1546000 and skip 1447696. bridge.3 and bridge.2 are skipped
   * whole, leaving 423696, bridge.1 is read from that offset for 88304 bytes, and bridge.0 adds
   * 10000, making 98304.
   */
  String snapshot() {
    ByteArrayOutputStream tail = new ByteArrayOutputStream(); String error = storageError;
    long total = 0; for (int i = 0; i < FILES; i++) total += file(i).length();
    long skip = Math.max(0, total - COPY_BYTES);
    for (int i = FILES - 1; i >= 0; i--) {
      try {
        File file = file(i); long bytes = file.length(); if (bytes == 0) continue;
        if (skip >= bytes) { skip -= bytes; continue; }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
          in.seek(skip); skip = 0; byte[] buffer = new byte[4096]; int n;
          while (tail.size() < COPY_BYTES
              && (n = in.read(buffer, 0, Math.min(buffer.length, COPY_BYTES - tail.size()))) > 0) {
            tail.write(buffer, 0, n);
          }
        }
      } catch (IOException | SecurityException e) { error = e.getClass().getName(); break; }
    }
    String text = new String(tail.toByteArray(), StandardCharsets.UTF_8);
    // The first line of a cut tail is usually partial, so everything up to its first newline is
    // dropped.
    if (total > COPY_BYTES) {
      int newline = text.indexOf('\n');
      text = newline < 0 ? "" : text.substring(newline + 1);
    }
    return "Локальная диагностика HTTP и USB/WSS-моста. Версия APK: " + version
        + "\nЭто не полный серверный лог. Журнал с ротацией, предел 2 МиБ. "
        + (total > COPY_BYTES ? "Показана только последняя часть (до 96 КиБ)." : "Показаны сохранённые записи; более старые могли быть удалены ротацией.")
        + "\nlost — только учёт известных потерь; lost=0 не доказывает сохранность данных внутри неудачного native read.\n"
        + "Пропущено записей в текущем процессе: " + dropped.get() + ". Ошибка хранилища: "
        + (error.isEmpty() ? "нет" : error) + "\n" + text;
  }

  /** Waits for all records submitted before the call; it cannot include future asynchronous records. */
  void flush() throws Exception { writer.submit(() -> {}).get(10, TimeUnit.SECONDS); }

  @Override public void close() {
    // shutdown lets queued records finish. If they take more than 10 s, shutdownNow drops the rest
    // without running their rejected callbacks.
    writer.shutdown();
    try {
      if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
        writer.shutdownNow();
      }
    }
    catch (InterruptedException e) {
      writer.shutdownNow();
      // Restores the interrupt flag that awaitTermination cleared.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Keeps the importance flag and rejection callback on the queued task, so enqueue can inspect
   * and evict it.
   */
  private static final class Work implements Runnable {
    final Runnable task; final boolean important; final Runnable rejected;
    Work(Runnable task, boolean important, Runnable rejected) {
      this.task = task;
      this.important = important;
      this.rejected = rejected;
    }

    @Override
    public void run() {
      task.run();
    }
  }

  final class Session {
    /**
     * 32 lowercase hex characters, written as bridge= in each record of this session.
     */
    final String id = UUID.randomUUID().toString().replace("-", "");
    private volatile String operation = "none";
    private String primary; private int secondary;
    /**
     * Ignores ids that are not 32 lowercase hex characters and keeps the previous operation.
     */
    void operation(String id) { if (id != null && id.matches("[0-9a-f]{32}")) operation = id; }
    void record(String detail) {
      // Each prefix includes a trailing space, so an event name given with no fields after it is
      // not treated as critical.
      boolean critical = detail.startsWith("event=usb_write_result ")
          || detail.startsWith("event=write_error ") || detail.startsWith("event=write_ack_attempt ")
          || detail.startsWith("event=write_ack_queued ") || detail.startsWith("event=usb_close_requested ")
          || detail.startsWith("event=reader_failed ");
      recordLine(this, detail, critical);
    }
    /**
     * The first call fixes primary and logs it with secondary=false. Up to 8 further calls are
     * logged with secondary=true, and later calls are not logged. Every call returns the first
     * code. Synchronization keeps concurrent calls from both becoming primary.
     */
    synchronized String stop(String code) {
      String s = safeCode(code);
      if (primary == null) { primary = s; recordLine(this, "event=bridge_stop primary=" + primary + " code=" + s
          + " secondary=false", true); }
      else if (secondary++ < 8) recordLine(this, "event=bridge_stop primary=" + primary + " code=" + s + " secondary=true", true);
      return primary;
    }
  }
}
