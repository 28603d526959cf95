/*
 * Builds "javascript:" URLs that call a page-supplied callback with a result taken from a Bundle,
 * and either loads the URL into a WebView or returns it. Both check overloads share the same
 * branching. The callback name must pass isCallbackName. For resultType 104, CATEGORY picks where
 * the value comes from and RETURNTYPE picks the argument shape, while 105 and 106 send only
 * STATUS. Every string value put into the script first goes through escapeJs, so it stays inside a
 * single-quoted literal. rootChecker tries to start su and falls back to looking for known su
 * files.
 */
package com.dalleria.kswireless2.util;

import android.os.Bundle;
import android.webkit.WebView;

import com.dalleria.kswireless2.encdec.KSW_EncDecManager;

import java.io.File;
import java.io.IOException;

public class KSW_Checker {

    public KSW_Checker() {
    }

    /**
     * Returns true as soon as one path is an existing regular file, and false otherwise. With no
     * arguments the loop never runs, so the initial true is returned.
     */
    private boolean checkRootingFiles(File... path) {

        boolean result = true;

        for (File rfile : path) {
            if (rfile != null && rfile.exists() && rfile.isFile()) {
                return true;
            }
            result = false;
        }

        return result;
    }

    private File[] createFiles(String[] path) {
        File[] ret = new File[path.length];

        for (int i = 0; i < path.length; i++) {
            ret[i] = new File(path[i]);
        }

        return ret;
    }

    /**
     * Accepts only dot-separated Java identifiers such as "app.onResult". An empty segment from
     * "a..b" or a trailing dot is rejected, because split with -1 keeps trailing empty strings. So
     * are a leading digit, spaces and characters such as '(' or ';'. As a result, the name placed
     * before "(" can only be a dotted reference.
     */
    private static boolean isCallbackName(String name) {
        if (name == null || name.length() == 0) {
            return false;
        }
        for (String part : name.split("\\.", -1)) {
            if (part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0))) {
                return false;
            }
            for (int i = 1; i < part.length(); i++) {
                char c = part.charAt(i);
                // Ignorable identifier characters are refused even though isJavaIdentifierPart
                // accepts them.
                if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static String escapeJs(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '%'
                    || c == '\u2028' || c == '\u2029' || c == 0x7f) {
                sb.append(String.format("\\u%04x", (int) c));
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Loads nothing when the callback name is rejected. RETURNTYPE must be present, and for
     * resultType 104 CATEGORY too, because both are compared with equals.
     */
    public void check(int resultType, WebView owner, Bundle bundle) {
        String category = bundle.getString("CATEGORY");
        String returnType = bundle.getString("RETURNTYPE");
        String callbackString = bundle.getString("CALLBACK_NAME");
        if (!isCallbackName(callbackString)) {
            return;
        }
        // With "natural" the callback gets RESULT alone, and with "op" it gets RESULT and OPTIONS.
        // With "aop" it gets a JSON string of RESULT, R and STATUS, plus OPTIONS. An unknown
        // category or return type loads nothing.
        if (resultType == 104) {
            if (category.equals("sign") || category.equals("util")) {
                if (returnType.equals("natural")) {
                    owner.loadUrl("javascript:" + callbackString + "('" + escapeJs(bundle.getString("RESULT")) + "');");
                }
                else if (returnType.equals("op")) {
                    owner.loadUrl("javascript:" + callbackString + "('" + escapeJs(bundle.getString("RESULT")) + "','"
                            + escapeJs(bundle.getString("OPTIONS")) + "');");
                }
                else if (returnType.equals("aop")) {
                    owner.loadUrl("javascript:"
                            + callbackString
                            + "('"
                            + escapeJs(KSW_Json.makeJsonResult(bundle.getString("RESULT"), bundle.getString("R"),
                                    bundle.getString("STATUS"), "")) + "','" + escapeJs(bundle.getString("OPTIONS")) + "');");
                }
            }
            else if (category.equals("cipher")) {
                // For cipher, the value comes from KSW_EncDecManager.getRESULT() rather than the
                // bundle, and "aop" passes "" as the random field.
                if (returnType.equals("natural")) {
                    owner.loadUrl("javascript:" + callbackString + "('" + escapeJs(KSW_EncDecManager.getRESULT()) + "');");
                }
                else if (returnType.equals("op")) {
                    owner.loadUrl("javascript:" + callbackString + "('" + escapeJs(KSW_EncDecManager.getRESULT()) + "','"
                            + escapeJs(bundle.getString("OPTIONS")) + "');");
                }
                else if (returnType.equals("aop")) {
                    owner.loadUrl("javascript:"
                            + callbackString
                            + "('"
                            + escapeJs(KSW_Json.makeJsonResult(KSW_EncDecManager.getRESULT(), "", bundle.getString("STATUS"), ""))
                            + "','" + escapeJs(bundle.getString("OPTIONS")) + "');");
                }
            }
        }
        else if (resultType == 105) {
            // With "aop" the callback gets JSON holding only STATUS, plus OPTIONS; any other
            // return type passes STATUS alone.
            if (returnType.equals("aop")) {
                owner.loadUrl("javascript:" + callbackString + "('"
                        + escapeJs(KSW_Json.makeJsonResult("", "", bundle.getString("STATUS"), "")) + "','"
                        + escapeJs(bundle.getString("OPTIONS")) + "');");
            }
            else {
                owner.loadUrl("javascript:" + callbackString + "('" + escapeJs(bundle.getString("STATUS")) + "')");
            }
        }
        else if (resultType == 106) {
            // Handled exactly like resultType 105.
            if (returnType.equals("aop")) {
                owner.loadUrl("javascript:" + callbackString + "('"
                        + escapeJs(KSW_Json.makeJsonResult("", "", bundle.getString("STATUS"), "")) + "','"
                        + escapeJs(bundle.getString("OPTIONS")) + "');");
            }
            else {
                owner.loadUrl("javascript:" + callbackString + "('" + escapeJs(bundle.getString("STATUS")) + "')");
            }
        }
    }

    /**
     * Same branching as the WebView overload, but returns the URL. It returns null when the name
     * is rejected or no branch matches.
     */
    public String check(int resultType, Bundle bundle) {
        String category = bundle.getString("CATEGORY");
        String returnType = bundle.getString("RETURNTYPE");
        String callbackString = bundle.getString("CALLBACK_NAME");
        if (!isCallbackName(callbackString)) {
            return null;
        }
        if (resultType == 104) {
            if (category.equals("sign") || category.equals("util")) {
                if (returnType.equals("natural")) {
                    return "javascript:" + callbackString + "('" + escapeJs(bundle.getString("RESULT")) + "');";
                }
                else if (returnType.equals("op")) {
                    return "javascript:" + callbackString + "('" + escapeJs(bundle.getString("RESULT")) + "','"
                            + escapeJs(bundle.getString("OPTIONS")) + "');";
                }
                else if (returnType.equals("aop")) {
                    return "javascript:"
                            + callbackString
                            + "('"
                            + escapeJs(KSW_Json.makeJsonResult(bundle.getString("RESULT"), bundle.getString("R"),
                                    bundle.getString("STATUS"), "")) + "','" + escapeJs(bundle.getString("OPTIONS")) + "');";
                }
            }
            else if (category.equals("cipher")) {
                if (returnType.equals("natural")) {
                    return "javascript:" + callbackString + "('" + escapeJs(KSW_EncDecManager.getRESULT()) + "');";
                }
                else if (returnType.equals("op")) {
                    return "javascript:" + callbackString + "('" + escapeJs(KSW_EncDecManager.getRESULT()) + "','"
                            + escapeJs(bundle.getString("OPTIONS")) + "');";
                }
                else if (returnType.equals("aop")) {
                    return "javascript:"
                            + callbackString
                            + "('"
                            + escapeJs(KSW_Json.makeJsonResult(KSW_EncDecManager.getRESULT(), "", bundle.getString("STATUS"), ""))
                            + "','" + escapeJs(bundle.getString("OPTIONS")) + "');";
                }
            }
        }
        else if (resultType == 105) {
            if (returnType.equals("aop")) {
                return "javascript:" + callbackString + "('"
                        + escapeJs(KSW_Json.makeJsonResult("", "", bundle.getString("STATUS"), "")) + "','"
                        + escapeJs(bundle.getString("OPTIONS")) + "');";
            }
            else {
                return "javascript:" + callbackString + "('" + escapeJs(bundle.getString("STATUS")) + "')";
            }
        }
        else if (resultType == 106) {
            if (returnType.equals("aop")) {
                return "javascript:" + callbackString + "('"
                        + escapeJs(KSW_Json.makeJsonResult("", "", bundle.getString("STATUS"), "")) + "','"
                        + escapeJs(bundle.getString("OPTIONS")) + "');";
            }
            else {
                return "javascript:" + callbackString + "('" + escapeJs(bundle.getString("STATUS")) + "')";
            }
        }
        return null;
    }

    /**
     * Returns true if su can be started, destroying that process at once. Otherwise it returns
     * true only if one of the listed files exists as a regular file.
     */
    @Deprecated
    public boolean rootChecker() {

        boolean result = false;

        String[] paths = { "/sbin/su", "/system/bin/su", "/system/sbin/su", "/system/xbin/su",
                "/system/app/SuperUser.apk", "/data/data/com.noshufou.android.su" };

        try {
            // exec throws IOException when su cannot be started, which moves the check on to the
            // file list.
            Runtime.getRuntime().exec("su").destroy();
            result = true;
        } catch (IOException e) {
            result = false;
        }

        if (result == false) {
            result = this.checkRootingFiles(this.createFiles(paths));
        }

        if (result == true) {
            return true;
        }

        return false;
    }
}
