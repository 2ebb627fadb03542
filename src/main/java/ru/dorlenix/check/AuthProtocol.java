package ru.dorlenix.check;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class AuthProtocol {
    private static final Pattern TIMESTAMP=Pattern.compile(
        "(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d{1,9}))?(Z|[+-]\\d{2}:\\d{2})");
    static String normalizeVin(String value) throws AuthException{
        int start=0,end=value.length();
        while(start<end&&whitespace(value.charAt(start)))start++;
        while(end>start&&whitespace(value.charAt(end-1)))end--;
        String vin=value.substring(start,end).toUpperCase(Locale.ROOT);
        if(!vin.matches("[A-HJ-NPR-Z0-9]{17}"))
            throw new AuthException("INVALID_VIN",
                "Введите VIN из 17 латинских букв и цифр, без I, O и Q.");
        return vin;
    }
    private static boolean whitespace(char c){
        return Character.isWhitespace(c)||Character.isSpaceChar(c)||c=='\u0085';
    }
    static void validatePassword(String password) throws AuthException{
        if(password.isEmpty()||password.indexOf(0)>=0||
           password.getBytes(StandardCharsets.UTF_8).length>1024)
            throw new AuthException("INVALID_PASSWORD",
                "Введите пароль (не более 1024 байт UTF-8).");
    }
    static String loginBody(String vin,String password) throws AuthException{
        validatePassword(password);
        try{return new JSONObject().put("vin",normalizeVin(vin)).put("password",password).toString();}
        catch(JSONException e){throw invalidResponse();}
    }
    static JSONObject object(String body) throws AuthException{
        try{JSONTokener tokener=new JSONTokener(body);Object value=tokener.nextValue();
            if(!(value instanceof JSONObject)||tokener.nextClean()!='\u0000')
                throw invalidResponse(); return (JSONObject)value;}
        catch(JSONException e){throw invalidResponse();}
    }
    static AuthSession session(String body,String expectedVin,long now) throws AuthException{
        try{JSONObject o=object(body);
            if(!Integer.valueOf(1).equals(o.get("protocol_version"))||o.has("error"))throw invalidResponse();
            String vin=string(o,"vin");if(!vin.equals(expectedVin))throw invalidResponse();
            String token=string(o,"access_token");
            if(token.length()>256||!token.matches("[A-Za-z0-9._~+/-]+=*"))throw invalidResponse();
            long expires=timestamp(string(o,"expires_at"));
            if(expires<=now)throw new AuthException("SESSION_EXPIRED",
                "Срок сеанса истёк. Войдите снова.");
            String api=endpoint(string(o,"api_base_url"),"https");
            String ws=endpoint(string(o,"serial_ws_url"),"wss");
            Object rawActions=o.get("allowed_actions");
            if(!(rawActions instanceof JSONArray))throw invalidResponse();
            JSONArray raw=(JSONArray)rawActions;
            List<String> actions=new ArrayList<>();
            for(int i=0;i<raw.length();i++){Object a=raw.get(i);
                if(!(a instanceof String)||!((String)a).matches("[a-z_]{1,64}"))throw invalidResponse();
                actions.add((String)a);}
            AuthSession session=new AuthSession(vin,string(o,"session_id"),token,expires,
                api.replaceAll("/+$",""),ws,actions);
            session.smsWakeText=smsWakeText(o.optJSONObject("sms_wake"));
            return session;
        }catch(JSONException e){throw invalidResponse();}
    }
    private static String smsWakeText(JSONObject wake){
        if(wake==null||!"ready".equals(wake.opt("state"))||
            !(wake.opt("text") instanceof String))return null;
        String text=(String)wake.opt("text");
        if(text.trim().isEmpty()||text.codePointCount(0,text.length())>512)return null;
        // only plain spaces allowed; reject other separators, controls, format, surrogate and private-use chars
        for(int i=0;i<text.length();){
            int c=text.codePointAt(i); i+=Character.charCount(c);
            if(c!=' '&&(Character.isSpaceChar(c)||Character.isISOControl(c)||
                Character.getType(c)==Character.FORMAT||
                Character.getType(c)==Character.SURROGATE||
                Character.getType(c)==Character.PRIVATE_USE))return null;
        }
        return text;
    }
    static String endpoint(String value,String scheme) throws AuthException{
        try{URI uri=new URI(value);
            if(!scheme.equals(uri.getScheme())||uri.getHost()==null||
                uri.getRawUserInfo()!=null||uri.getRawQuery()!=null||
                uri.getRawFragment()!=null||(uri.getPort()==0)||
                uri.getPort()>65535)throw invalidResponse();
            return value;
        }catch(URISyntaxException e){throw invalidResponse();}
    }
    static long timestamp(String value) throws AuthException{
        Matcher m=TIMESTAMP.matcher(value);
        if(!m.matches())throw invalidResponse();
        SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.ROOT);
        f.setLenient(false);f.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition pos=new ParsePosition(0);
        Date date=f.parse(m.group(1),pos);
        if(date==null||pos.getIndex()!=19)throw invalidResponse();
        String fraction=m.group(2),zone=m.group(3);
        long millis=fraction==null?0:Integer.parseInt((fraction+"000").substring(0,3));
        long offset=0;
        if(!"Z".equals(zone)){
            int hour=Integer.parseInt(zone.substring(1,3)),minute=Integer.parseInt(zone.substring(4,6));
            if(hour>23||minute>59)throw invalidResponse();
            offset=((long)hour*60+minute)*60000L*(zone.charAt(0)=='+'?1:-1);
        }
        return date.getTime()+millis-offset;
    }
    static AuthException serverError(int status,String body){
        try{JSONObject error=object(body).getJSONObject("error");
            String code=string(error,"code");
            boolean known=(status==400&&code.equals("INVALID_REQUEST"))||
                (status==401&&(code.equals("INVALID_CREDENTIALS")||
                code.equals("SESSION_EXPIRED")||code.equals("SESSION_REVOKED")))||
                (status==429&&code.equals("RATE_LIMITED"))||
                (status==503&&code.equals("SERVICE_UNAVAILABLE"));
            String message=string(error,"message");
            if(known&&message.length()<=500)return new AuthException(code,message);
        }catch(JSONException|AuthException ignored){}
        if(status==429)return new AuthException("RATE_LIMITED",
            "Слишком много попыток. Повторите через минуту.");
        if(status>=500)return new AuthException("SERVICE_UNAVAILABLE",
            "Служба временно недоступна. Попробуйте позже.");
        return invalidResponse();
    }
    private static String string(JSONObject object,String key)throws JSONException,AuthException{Object value=object.get(key);
        if(!(value instanceof String)||((String)value).isEmpty())throw invalidResponse();return(String)value;}
    static AuthException invalidResponse(){
        return new AuthException("INVALID_RESPONSE",
            "Сервер вернул некорректный ответ. Вход не выполнен.");}
}
