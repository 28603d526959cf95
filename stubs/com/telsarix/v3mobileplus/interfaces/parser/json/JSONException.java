/*
 * Stand-in for the V3 Mobile Plus SDK's bundled JSON parser (not served): hands on to org.json.
 */
package com.telsarix.v3mobileplus.interfaces.parser.json;

public class JSONException extends Exception {

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
