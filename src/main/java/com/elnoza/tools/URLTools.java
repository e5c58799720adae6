/*
 * Encodes and decodes query values and whole URLs using one configured charset, and returns a
 * fixed fallback string when that charset name is not supported. encodeURL builds a path with
 * URIBuilder, checks that it parses as a URI, then appends key=value pairs whose values go through
 * encodeQueryString. decodeURL decodes the path with URLCodec and each query value through
 * decodeQueryString. A shared DEFAULT instance uses UTF-8 and "invalid" as the fallback.
 */
package com.elnoza.tools;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.http.client.utils.URIBuilder;

/**
 * A set of methods to work with URLs and query strings.
 */
public class URLTools {

    /**
     * Kept as a name because the URLEncoder and URLDecoder overloads used here take a charset
     * name.
     */
    private final String charset;

    private final String invalidValue;

    private static final URLTools DEFAULT = new URLTools(StandardCharsets.UTF_8, "invalid");

    public URLTools(Charset charset, String invalidValue) {
        this.charset = charset.toString();
        this.invalidValue = invalidValue;
    }

    public static URLTools getDefault() {
        return DEFAULT;
    }

    public String encodeQueryString(String value) {
        try {
            return URLEncoder.encode(value, charset);
        } catch (UnsupportedEncodingException e) {
            return getInvalidValue();
        }
    }

    public String decodeQueryString(String value) {
        try {
            return URLDecoder.decode(value, charset);
        } catch (UnsupportedEncodingException e) {
            return getInvalidValue();
        }
    }

    public String encodeURL(final String path, final Map<String, String> requestParams) throws URISyntaxException {
        String uri = new URIBuilder().setCharset(Charset.forName(charset)).setPath(path).toString();
        // The result is discarded; this only throws URISyntaxException when the built path is
        // malformed.
        new java.net.URI(uri);

        if (requestParams == null || requestParams.size() == 0) {
            return uri;
        }
        // Only values are encoded, not keys, and pair order follows the map's key iteration.
        return requestParams.keySet()
                            .stream()
                            .map(key -> key + "=" + encodeQueryString(requestParams.get(key)))
                            .collect(Collectors.joining("&", uri + "?", ""));
    }

    public String decodeURL(java.net.URI uri) throws DecoderException {
        // uri.toString() keeps the raw escapes, so the path is the raw text before the first '?'.
        String path = uri.toString().split("\\?")[0];

        URLCodec urlCodec = new URLCodec(charset);

        // URLCodec decodes '+' as a space, so turning '+' into %2B keeps a literal plus in the
        // path.
        path = urlCodec.decode(path.replace("+", "%2B"));
        String query = uri.getRawQuery();

        String decodedQuery = query == null ? "" : Arrays.stream(query.split("&"))
                .map(param -> {
                    // A limit of 2 keeps later '=' in the value, e.g. "a=b=c" gives key "a" and
                    // value "b=c"; pairs without '=' pass unchanged.
                    String[] keyValue = param.split("=", 2);
                    return keyValue.length < 2 ? param : keyValue[0] + "=" + decodeQueryString(keyValue[1]);
                })
                .collect(Collectors.joining("&"));

        return path + (Objects.equals(decodedQuery, "") ? "" : "?" + decodedQuery);
    }

    public String getInvalidValue() {
        return invalidValue;
    }

}
