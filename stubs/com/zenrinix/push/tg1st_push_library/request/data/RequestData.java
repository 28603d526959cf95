/*
 * Stand-in for the push library's request data type (not served by any registry): turns
 * name/value pairs into the body of a request. Written from APIManager's calls.
 */
package com.zenrinix.push.tg1st_push_library.request.data;

public interface RequestData {

    /** nameValuePairs: name1, value1, name2, value2, ... */
    String getData(String... nameValuePairs);
}
