package uk.co.lanbetro.core.helpers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * URL-encoding helpers.
 */
public class UrlString {

    /**
     * Decodes a URL-encoded string ("+" and "%xx" escapes) with the given character encoding.
     */
    public static String decode(String s, String enc) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, enc);
    }
}
