/*
 * Stand-in for the push library's form data (not served by any registry): name/value pairs as an
 * application/x-www-form-urlencoded body (UTF-8; a null value is sent empty).
 */
package com.zenrinix.push.tg1st_push_library.request.data;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RequestSendData implements RequestData {

    @Override
    public String getData(String... nameValuePairs) {
        StringBuilder data = new StringBuilder();
        try {
            for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
                if (data.length() > 0) data.append('&');
                String value = nameValuePairs[i + 1] == null ? "" : nameValuePairs[i + 1];
                data.append(URLEncoder.encode(nameValuePairs[i], "UTF-8"))
                        .append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return data.toString();
    }
}
