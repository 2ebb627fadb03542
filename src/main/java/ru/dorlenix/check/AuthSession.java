/*
 * Holds one login session: VIN, session id, bearer token, expiry in epoch milliseconds, API and
 * serial websocket URLs, and permitted actions; apiOrigin rechecks the stored API URL and reduces
 * it to an origin.
 */
package ru.dorlenix.check;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class AuthSession {
    final String vin,sessionId,accessToken;
    final long expiresAt;
    final String apiBaseUrl,serialWsUrl;
    final List<String> allowedActions;
    /**
     * Not final; assigned after construction and left null when the server's wake text is absent
     * or rejected.
     */
    String smsWakeText;
    AuthSession(String vin,String sessionId,String accessToken,long expiresAt,
                String apiBaseUrl,String serialWsUrl,List<String>allowedActions){
        this.vin=vin;this.sessionId=sessionId;this.accessToken=accessToken;
        this.expiresAt=expiresAt;this.apiBaseUrl=apiBaseUrl;this.serialWsUrl=serialWsUrl;
        // Copied, so later edits to the caller's list cannot change the session.
        this.allowedActions=Collections.unmodifiableList(new ArrayList<>(allowedActions));
    }
    String apiOrigin(){
        try{URI api=new URI(AuthProtocol.endpoint(apiBaseUrl,"https"));
            // Host is lowercased, path dropped, and port 443 becomes -1 so the default port is
            // omitted, while 8443 would stay.
            return new URI("https",null,api.getHost().toLowerCase(Locale.ROOT),
                api.getPort()==443?-1:api.getPort(),null,null,null).toASCIIString();
        }catch(AuthException|URISyntaxException e){throw new IllegalArgumentException(
            "Invalid authorized API origin");}
    }
}
