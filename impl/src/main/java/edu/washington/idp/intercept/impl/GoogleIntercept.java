/*
 * Decides whether a user may pass an intercept by asking a web service for the user's status in
 * one configured subscription. It returns false only when a subscription is permitted but not
 * active. The web client, base URL and subscription code must be set before testGoogle runs,
 * because they are read on each call. Two helpers URL-encode a whole address together with an
 * added query separator.
 */
package edu.washington.idp.intercept.impl;

import edu.washington.shibboleth.tools.UWHttpClient;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.function.Function;

import net.shibboleth.idp.session.context.navigate.CanonicalUsernameLookupStrategy;
import net.shibboleth.utilities.java.support.annotation.constraint.NotEmpty;

import org.opensaml.profile.context.ProfileRequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleIntercept {

    // get access to org.slf4j.Logger
    private static Logger log = LoggerFactory.getLogger(GoogleIntercept.class);
    
    // our webserver client
    UWHttpClient webClient;
    public void setWebClient(UWHttpClient client) {
        webClient = client;
        log.info("set webclient");
    }
    public UWHttpClient getWebClient() {
        log.info("set webclient");
        return webClient;
    }

    // the url base to use for accessing NWS
    String nwsUrlbase;
    /**
     * No separator is added between this base and the username, so the base must already end in
     * the path separator the service expects.
     */
    public void setNwsUrlbase(String urlBase) {
        nwsUrlbase = urlBase;
        log.info("nwsUrlbase = "+nwsUrlbase);
    }
    
    /**
     * Function used to find the username from the current
     * request.  This defaults to the {@link CanonicalUsernameLookupStrategy}.
     */
    @Nonnull private Function<ProfileRequestContext, String> usernameLookupStrategy;
    @Nullable @NotEmpty private String username;

    
    /** subscription service code to look up */
    @Nullable private String googleSubscription;
    public void setGoogleSubscription(String subscription) {
        googleSubscription = subscription;
        log.info("googleSubscription = "+googleSubscription);
    }
    

    /**
     * The username always comes from the canonical session username strategy.
     */
    public GoogleIntercept() {

        usernameLookupStrategy = new CanonicalUsernameLookupStrategy();
        
    }
    
    /**
     * Returns false only when an entry is permitted and its status is not exactly "Active". Every
     * other outcome returns true: a missing username, a null response, malformed JSON, missing
     * keys, or an empty subscription list.
     */
    public boolean testGoogle(@Nullable final ProfileRequestContext input) {

        final String username = usernameLookupStrategy.apply(input);
      
        if (username == null) {
            log.warn("No principal name available to check Google status");
            return true;
        }
          
        log.info("Username for Google lookup: {}", username);

        try {
            // For example, base ".../person/", user "jdoe" and code "60" give
            // ".../person/jdoe/subscription/60".
            String resp = webClient.getResource(nwsUrlbase+username+"/subscription/"+googleSubscription); 
            if (resp == null) {
                throw new Exception("null response from netid system");
            }
            JsonObject jresp = Json.createReader(new StringReader(resp)).readObject();
            String netid = jresp.getString("uwNetID");
            log.info("netid = "+netid);
            JsonArray sublist = jresp.getJsonArray("subscriptionList");
            for (JsonValue sub : sublist) {
                // An entry that is not a JSON object throws a ClassCastException, which the catch
                // below turns into a pass.
                JsonObject jsub = (JsonObject)sub;
                int code = jsub.getInt("subscriptionCode");
                boolean permitted = jsub.getBoolean("permitted");
                String status = jsub.getString("statusName");
                log.info("code={}, status={}, permitted={}",code,status,permitted);
                // The status comparison is case-sensitive. A single inactive permitted entry
                // decides the result at once.
                if (permitted && !status.equals("Active")) {
                    return false;// permitted but not active
                }
            }
        } catch (Exception e) {
            log.error("Netid lookup failed: ",e);
            return true; // lookup failed
        }
        return true; // no permitted but inactive subscription found
    }

    public String urlEncode(String url, String query) {
        String sep = "?";
        if (url.contains("?")) {
            sep = "&";
        }
        String ret = URLEncoder.encode(url+sep+query);
        log.info("google encoder. in={}, out={}",url,ret);
        return ret;
    }

    public String urlEncode(String url) {
        String sep = "?";
        if (url.contains("?")) {
            sep = "&";
        }
        String ret = URLEncoder.encode(url+sep);
        log.info("google encoder. in={}, out={}",url,ret);
        return ret;
    }

}
