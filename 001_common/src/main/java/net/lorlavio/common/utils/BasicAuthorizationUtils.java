/*
 * Builds and reads "MWS clientId:signature" Authorization headers signed with HMAC-SHA1. The
 * signed text is the upper-cased method, a space, the URI, a newline and an HTTP date.
 * generateAuthAndDateHeader stamps the current time and returns the Authorization and Date headers
 * together. generateAuthorization signs a date passed in, so the same signature can be recomputed
 * from a received Date header. parseClientId takes the client id from a header, and both signing
 * paths Base64-encode the MAC in getSignature.
 */
package net.lorlavio.common.utils;

import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.hc.client5.http.utils.Base64;

public class BasicAuthorizationUtils {

	private BasicAuthorizationUtils() {

	}
	
	public static final String HTTP_HEADER_DATE = "Date";
	public static final String HTTP_HEADER_AUTHORIZATION = "Authorization";
	public static final String AUTH_METHOD = "MWS";
	public static final String HTTP_HEADER_TIME_ZONE = "GMT";
	public static final String HTTP_HEADER_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";
	public static final String ALGORITHM_HMAC_SHA1 = "HmacSHA1";
	
	public static Map<String, String> generateAuthAndDateHeader(
            String method, String uri, String clientId, String clientSecret) {
        Map<String, String> map = new HashMap<>();
    	Date sysdate = new Date();
        SimpleDateFormat df;
        // Locale.US and GMT keep the English day and month names and the zone fixed whatever the
        // JVM defaults are, since the signer and checker must format the same text.
        df = new SimpleDateFormat(HTTP_HEADER_DATE_FORMAT, Locale.US);
        df.setTimeZone(TimeZone.getTimeZone(HTTP_HEADER_TIME_ZONE));

        String date = df.format(sysdate);
        // For method "get" and URI "/a" the signed text is "GET /a", a newline, then the date.
        String toSign = method.toUpperCase() + " " + uri + "\n" + date;
    	String signature;
        try {
            // getBytes uses the platform default charset, so both sides must share it when the URI
            // or secret is non-ASCII.
            signature = getSignature(toSign.getBytes(),
            		clientSecret.getBytes());
        } catch (Exception e) {
            // If signing fails, the map comes back empty, with neither header.
            return map;
        }
        String authorization = AUTH_METHOD + " " + clientId + ":" + signature;
        map.put(HTTP_HEADER_AUTHORIZATION, authorization);
        map.put(HTTP_HEADER_DATE, date);
        return map;
    }

    
    private static String getSignature(byte[] data, byte[] key) throws GeneralSecurityException {
        final SecretKeySpec signingKey = new SecretKeySpec(key, ALGORITHM_HMAC_SHA1);
        final Mac mac = Mac.getInstance(ALGORITHM_HMAC_SHA1);
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal(data);
        return Base64.encodeBase64String(rawHmac);
    }

    public static String parseClientId(String authorization) {
    	// expected format: "MWS clientId:signature"
    	String[] strings = authorization.split(" ");
    	if (strings.length != 2) {
    		return null;
    	}
    	if (!Objects.equals(strings[0], AUTH_METHOD)) {
    		return null;
    	}
    	// Base64 output has no ':', so this gives two parts unless the client id holds a colon. An
    	// empty signature, as in "id:", drops the trailing empty part and gives null.
    	String[] cs = strings[1].split(":");
    	if (cs.length != 2) {
    		return null;
    	}
    	return cs[0];
    }

    public static String generateAuthorization(String method, String uri, String clientId,
    		String secret, String date) {
        String toSign = method.toUpperCase() + " " + uri + "\n" + date;
    	
    	String signature;
        try {
            signature = getSignature(toSign.getBytes(),
            		secret.getBytes());
        } catch (Exception e) {
            return null;
        }
        return AUTH_METHOD + " " + clientId + ":" + signature;
    }

}
