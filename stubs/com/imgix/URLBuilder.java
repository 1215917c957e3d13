/* Stand-in for imgix-java's URLBuilder: builds https://<domain><path>?<params> image URLs. */
package com.imgix;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

public class URLBuilder {
    private final String domain;

    public URLBuilder(String domain) {
        this.domain = domain;
    }

    /** Parameters are URL-encoded and written in key order, so one set of parameters gives one URL. */
    public String createURL(String path, Map<String, String> params) {
        StringBuilder url = new StringBuilder("https://").append(domain);
        if (path == null || !path.startsWith("/")) {
            url.append('/');
        }
        if (path != null) {
            url.append(path);
        }
        char separator = '?';
        for (Map.Entry<String, String> param : new TreeMap<>(params).entrySet()) {
            url.append(separator).append(encode(param.getKey())).append('=').append(encode(param.getValue()));
            separator = '&';
        }
        return url.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
