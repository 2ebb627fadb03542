/*
 * Validates JSON values against a subset of JSON Schema keywords held in two contract documents,
 * one for serial messages and one for HTTP bodies. Each check walks the schema recursively and
 * passes the contract root along, so "$ref" pointers resolve against it. Any mismatch throws the
 * fault built by WireJson.fault("PROTOCOL_ERROR"). Keywords such as not, if and oneOf are
 * evaluated by running a nested validation and catching that fault.
 */
package ru.dorlenix.check;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** JSON Schema subset validator for the serial and HTTP contracts. */
final class Contracts {
    /**
     * Parsed contract documents: the serial one is used whole as the schema, and the HTTP one is
     * searched under components/schemas.
     */
    final JSONObject serial, http;
    Contracts(InputStream serial,InputStream http)throws IOException{this.serial=load(serial);this.http=load(http);}
    /**
     * Reads the stream to its end in 4 KB chunks, decodes it as UTF-8 and parses it; the try block
     * closes the stream. A null stream is reported as an IOException instead of failing later.
     */
    static JSONObject load(InputStream input)throws IOException{if(input==null)throw new IOException("Missing contract");try(InputStream stream=input;ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] buffer=new byte[4096]; for(int n; (n=stream.read(buffer))!=-1;)out.write(buffer,0,n); return WireJson.parse(out.toString("UTF-8"));}}
    void serial(JSONObject message){validate(serial,message,serial);}
    /**
     * A name absent from the schemas yields a null schema, which validate rejects. For
     * timezone_set operations, the offset must also be a Java Integer or Long: a parsed 60.0
     * passes the schema's "integer" check but is rejected here.
     */
    void http(String name,JSONObject value){JSONObject schema=http.optJSONObject("components").optJSONObject("schemas").optJSONObject(name);validate(schema,value,http);if(("OperationRequest".equals(name)||"Operation".equals(name))&&"timezone_set".equals(value.optString("action"))){Object offset=value.optJSONObject("parameters").opt("offset_minutes");if(!(offset instanceof Integer)&&!(offset instanceof Long))throw WireJson.fault("PROTOCOL_ERROR");}}
    /**
     * Deep equality for const, enum and uniqueItems. Objects need the same key count and equal
     * values per key, and arrays need equal elements in order. Numbers are compared by decimal
     * value, so 1 and 1.0 are equal.
     */
    static boolean same(Object a,Object b){if(a instanceof JSONObject&&b instanceof JSONObject){JSONObject x=(JSONObject)a,y=(JSONObject)b;if(x.length()!=y.length())return false;for(Iterator<String> it=x.keys();it.hasNext();){String key=it.next();if(!y.has(key)||!same(x.opt(key),y.opt(key)))return false;}return true;}if(a instanceof JSONArray&&b instanceof JSONArray){JSONArray x=(JSONArray)a,y=(JSONArray)b;if(x.length()!=y.length())return false;for(int i=0;i<x.length();i++)if(!same(x.opt(i),y.opt(i)))return false;return true;}if(a instanceof Number&&b instanceof Number)return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()))==0;return a.equals(b);}
    /**
     * "integer" accepts any number with no fractional part once trailing zeros are stripped: 2.0
     * passes, 2.5 does not. Unknown type names never match.
     */
    private static boolean type(String name,Object value){switch(name){case "object":return value instanceof JSONObject; case "array":return value instanceof JSONArray; case "string":return value instanceof String; case "boolean":return value instanceof Boolean; case "null":return value==JSONObject.NULL; case "number":return value instanceof Number; case "integer":return value instanceof Number&&new BigDecimal(value.toString()).stripTrailingZeros().scale()<=0;}return false;}
    /**
     * A null schema or value fails at once. "not" succeeds only when the nested validation throws.
     */
    static void validate(JSONObject schema,Object value,JSONObject root){if(schema==null||value==null)throw WireJson.fault("PROTOCOL_ERROR");if(schema.has("not")){boolean blocked=true;try{validate(schema.optJSONObject("not"),value,root);}catch(WireJson.Fault ignored){blocked=false;}if(blocked)throw WireJson.fault("PROTOCOL_ERROR");}
        // "$ref" expects a pointer beginning with "#/": the first two characters are dropped and
        // each segment is looked up from the root. After a "$ref" or "oneOf" the method returns,
        // so type, enum and the shape checks below are not applied at that level. oneOf needs
        // exactly one branch to pass, so two passing branches fail just as none do. A missing then
        // or else branch means no further check.
        JSONArray all=schema.optJSONArray("allOf");if(all!=null)for(int i=0;i<all.length();i++)validate(all.optJSONObject(i),value,root);if(schema.has("if")){boolean matched=true;try{validate(schema.optJSONObject("if"),value,root);}catch(WireJson.Fault e){matched=false;}JSONObject branch=schema.optJSONObject(matched?"then":"else");if(branch!=null)validate(branch,value,root);}if(schema.has("$ref")){Object resolved=root;for(String part:schema.optString("$ref").substring(2).split("/"))resolved=((JSONObject)resolved).opt(part);validate((JSONObject)resolved,value,root);return;}JSONArray one=schema.optJSONArray("oneOf");if(one!=null){int matches=0;for(int i=0;i<one.length();i++)try{validate(one.optJSONObject(i),value,root);matches++;}catch(WireJson.Fault ignored){}if(matches!=1)throw WireJson.fault("PROTOCOL_ERROR");return;}
        // With no "type", any value passes this step; with an array of types, one match is enough.
        Object types=schema.opt("type");boolean ok=types==null;if(types instanceof String)ok=type((String)types,value);if(types instanceof JSONArray)for(int i=0;i<((JSONArray)types).length();i++)ok|=type(((JSONArray)types).optString(i),value);if(!ok||(schema.has("const")&&!same(schema.opt("const"),value)))throw WireJson.fault("PROTOCOL_ERROR");JSONArray enums=schema.optJSONArray("enum");if(enums!=null){ok=false;for(int i=0;i<enums.length();i++)ok|=same(enums.opt(i),value);if(!ok)throw WireJson.fault("PROTOCOL_ERROR");}
        // Each property present is checked against its own schema. A key without one is rejected
        // only when additionalProperties is false, validated when additionalProperties is a
        // schema, and allowed otherwise.
        if(value instanceof JSONObject){JSONObject obj=(JSONObject)value;JSONObject props=schema.optJSONObject("properties");JSONArray required=schema.optJSONArray("required");if(obj.length()<schema.optInt("minProperties",0)||obj.length()>schema.optInt("maxProperties",Integer.MAX_VALUE))throw WireJson.fault("PROTOCOL_ERROR");if(required!=null)for(int i=0;i<required.length();i++)if(!obj.has(required.optString(i)))throw WireJson.fault("PROTOCOL_ERROR");for(Iterator<String> it=obj.keys();it.hasNext();){String key=it.next();if(props!=null&&props.has(key))validate(props.optJSONObject(key),obj.opt(key),root);else if(Boolean.FALSE.equals(schema.opt("additionalProperties")))throw WireJson.fault("PROTOCOL_ERROR");else if(schema.opt("additionalProperties") instanceof JSONObject)validate(schema.optJSONObject("additionalProperties"),obj.opt(key),root);}}
        // prefixItems checks only the positions both arrays have; items is then applied to every
        // element, prefix positions included. uniqueItems compares each pair, so its cost grows
        // with the square of the length.
        if(value instanceof JSONArray){JSONArray array=(JSONArray)value;if(array.length()<schema.optInt("minItems",0)||array.length()>schema.optInt("maxItems",Integer.MAX_VALUE))throw WireJson.fault("PROTOCOL_ERROR");JSONArray prefix=schema.optJSONArray("prefixItems");if(prefix!=null)for(int i=0;i<Math.min(prefix.length(),array.length());i++)validate(prefix.optJSONObject(i),array.opt(i),root);if(schema.optBoolean("uniqueItems"))for(int i=0;i<array.length();i++)for(int j=0;j<i;j++)if(same(array.opt(i),array.opt(j)))throw WireJson.fault("PROTOCOL_ERROR");if(schema.has("items"))for(int i=0;i<array.length();i++)validate(schema.optJSONObject("items"),array.opt(i),root);}
        // Length counts code points, so a character outside the Basic Multilingual Plane counts as
        // one. The pattern is used with find, so it matches anywhere in the text unless the
        // pattern anchors itself.
        if(value instanceof String){String text=(String)value;int length=text.codePointCount(0,text.length());if(length<schema.optInt("minLength",0)||length>schema.optInt("maxLength",Integer.MAX_VALUE)||(schema.has("pattern")&&!Pattern.compile(schema.optString("pattern")).matcher(text).find()))throw WireJson.fault("PROTOCOL_ERROR");}
        // Both bounds are inclusive and compared as BigDecimal, so 10 meets a maximum of 10.0.
        if(value instanceof Number){BigDecimal number=new BigDecimal(value.toString());if(schema.has("minimum")&&number.compareTo(new BigDecimal(schema.opt("minimum").toString()))<0||schema.has("maximum")&&number.compareTo(new BigDecimal(schema.opt("maximum").toString()))>0)throw WireJson.fault("PROTOCOL_ERROR");}}
}
