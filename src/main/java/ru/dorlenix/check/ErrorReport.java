/*
 * Builds a local error report from a RemoteController snapshot. The constructor copies the
 * operation and event history through filtered and redacts the status strings. text then renders
 * them, together with device details and a journal, as plain text, and filename names the output
 * from the timestamp and operation id.
 */
package ru.dorlenix.check;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local error report with secrets, raw data and file contents redacted. */
final class ErrorReport {
    final JSONObject operation; final boolean history; final String message,bridgeState; final OperationState.Events events;
    /**
     * Events are copied into a new Events object with the same id and cursor, and each recent and
     * pending entry is passed through filtered; pending keeps its Long keys.
     */
    ErrorReport(RemoteController remote){operation=remote.operation==null?null:(JSONObject)filtered(remote.operation);history=remote.operationFromHistory;message=redact(remote.message);bridgeState=redact(remote.bridgeState);events=remote.events==null?null:new OperationState.Events(remote.events.operationId);if(events!=null){events.cursor=remote.events.cursor;for(JSONObject e:remote.events.recent)events.recent.add((JSONObject)filtered(e));for(java.util.Map.Entry<Long,JSONObject> e:remote.events.pending.entrySet())events.pending.put(e.getKey(),(JSONObject)filtered(e.getValue()));}}
    /**
     * Only a 32-character lowercase hex operation id contributes, shortened to its first 8
     * characters; any other id, or no operation, gives "local". The date pattern uses Locale.ROOT,
     * so the digits do not depend on the device locale.
     */
    String filename(java.util.Date at){String id=operation==null?"local":operation.optString("operation_id");if(!id.matches("[a-f0-9]{32}"))id="local";else id=id.substring(0,8);return "tbox-report-"+new java.text.SimpleDateFormat("yyyyMMdd-HHmmss-SSS",java.util.Locale.ROOT).format(at)+"-"+id+".txt";}
    /**
     * Sections appear in a fixed order: a header with version, phone, Android and time; interface
     * and bridge state; the operation; received events; events held after a gap; then the journal.
     * Each absent part is replaced by a note, and a null journal gets its own note.
     */
    String text(String version,String phone,String android,java.util.Date at,String journal){StringBuilder out=new StringBuilder("T-Box · отчёт об ошибке\nВерсия APK: ").append(version).append("\nТелефон: ").append(phone).append("\nAndroid/API: ").append(android).append("\nСформирован: ").append(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z (z)",java.util.Locale.ROOT).format(at)).append("\nЛокальный отчёт, не полный серверный stdout/stderr.\nRaw serial, payload, содержимое файлов и поля секретов исключены.\n\nСостояние интерфейса: ").append(message).append("\nМост: ").append(bridgeState).append("\n\n");out.append(operation==null?"Сведения об операции недоступны.\n":OperationState.report(operation,history));out.append("\n\nПолученные события:\n");if(events==null)out.append("События недоступны.\n");else{out.append(events.text());if(!events.pending.isEmpty()){out.append("\nПолучены после пропуска, порядок восстановлен только по ID; полнота не подтверждена:\n");for(JSONObject e:events.pending.values())out.append(OperationState.pretty(e)).append('\n');}if(events.recent.isEmpty())out.append("Нет полученных последовательных событий.\n");}out.append("\n\n").append(journal==null?"Локальный журнал недоступен: очередь экспорта закрыта или переполнена.":journal);return out.toString();}
    /**
     * Keys are visited in sorted order and matched in lower case. A key's value is replaced by the
     * placeholder when the key is sms_wake, or when it contains a sensitive word and does not end
     * with version, sha256, size or count. So "raw_payload" is replaced, while "payload_sha256" is
     * kept and filtered recursively. Strings inside are redacted, and other values pass through
     * unchanged.
     */
    static Object filtered(Object value){if(value instanceof JSONObject){JSONObject r=new JSONObject();JSONObject v=(JSONObject)value;List<String> keys=new ArrayList<>();for(Iterator<String> it=v.keys();it.hasNext();)keys.add(it.next());Collections.sort(keys);for(String key:keys){String k=key.toLowerCase(java.util.Locale.ROOT);boolean exclude=k.equals("sms_wake")||(k.matches(".*(password|token|authorization|credential|secret|stdout|stderr|raw|payload|command|script|file_content|file_bytes|serial_bytes|headers).*")&&!k.matches(".*(version|sha256|size|count)$"));try{r.put(key,exclude?"[исключено]":filtered(v.opt(key)));}catch(org.json.JSONException error){throw new IllegalStateException(error);}}return r;}if(value instanceof JSONArray){JSONArray r=new JSONArray();JSONArray v=(JSONArray)value;for(int i=0;i<v.length();i++)r.put(filtered(v.opt(i)));return r;}return value instanceof String?redact((String)value):value;}
    /**
     * "token: abc" becomes "token=[исключено]". The key keeps its original case, but the separator
     * becomes "=". Bearer values end at whitespace, a comma or a semicolon. The credential after
     * another authorization scheme, such as Basic, is removed too.
     */
    static String redact(String value){return value.replaceAll("(?i)Bearer\\s+[^\\s,;]+","Bearer [исключено]").replaceAll("(?i)(authorization\\s*[:=]\\s*[A-Za-z]+)\\s+(?!Bearer\\s)[^\\s,;]+","$1 [исключено]").replaceAll("(?i)(password|access_token|refresh_token|authorization|token)\\s*[:=]\\s*[^\\s,;]+","$1=[исключено]");}
}
