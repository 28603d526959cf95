/*
 * Wraps the push server's HTTP endpoints, with one public method per endpoint. Every method
 * follows the same steps. It appends the endpoint path to the server address given at construction
 * and builds a request body through a fresh RequestSendData. It then runs a new RequestUtil with
 * the URL and body and takes the answer from get(). Any exception during the request is printed
 * and swallowed, so callers get an empty string instead of an error. The URL, body and result are
 * logged after each call.
 */
package com.zenrinix.push.tg1st_push_library.api;

import android.content.Context;
import android.util.Log;

import com.zenrinix.push.tg1st_push_library.request.RequestUtil;
import com.zenrinix.push.tg1st_push_library.request.data.RequestData;
import com.zenrinix.push.tg1st_push_library.request.data.RequestSendData;

public class APIManager {

    /**
     * Replaced by a new RequestSendData at the start of every method, so a value left by an
     * earlier call is never read.
     */
    RequestData requestData;
    Context context;
    /**
     * Endpoint paths starting with "/api/" are concatenated onto this as it is, so a serverUrl
     * ending in a slash produces a double slash in every URL.
     */
    String baseUrl;

    public APIManager(Context context, String serverUrl) {
        this.context = context;
        baseUrl = serverUrl;
    }

    /**
     * Registers a device token with the server. The arguments go into getData as alternating name
     * and value strings, and mobileType is always sent as "A" alongside them.
     */
    public String addUserAPI(String mobileID, String tokenVal, String uuid, String msCode, String etc1, String etc2, String etc3) {
        String addUserUrl = baseUrl + "/api/addUserAPI.do";
        requestData = new RequestSendData();
        String addUserData = requestData.getData("mobileID", mobileID, "mobileType", "A", "tokenVal", tokenVal, "uuid", uuid, "msCode", msCode, "etc1", etc1, "etc2", etc2, "etc3", etc3);

        RequestUtil addUserRequestUtil = new RequestUtil();
        String result = "";
        try {
            // If execute or get throws, result stays "" and that empty string is what the caller
            // receives.
            result = addUserRequestUtil.execute(addUserUrl, addUserData).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("zenrinix.push", "addUserAPI url : " + addUserUrl);
        Log.i("zenrinix.push", "addUserAPI data : " + addUserData);
        Log.i("zenrinix.push", "addUserAPI result : " + result);
        return result;
    }

    /**
     * Fetches a single message, chosen by mjSeq, for the given device.
     */
    public String pushDetailAPI(String mobileID, String mjSeq) {
        String pushDetailUrl = baseUrl + "/api/pushDetailAPI.do";
        this.requestData = new RequestSendData();
        String pushDetailData = this.requestData.getData("mobileID", mobileID, "mjSeq", mjSeq);

        RequestUtil requestUtil = new RequestUtil();
        String result = "";
        try {
            result = requestUtil.execute(pushDetailUrl, pushDetailData).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("zenrinix.push", "pushDetailAPI url " + pushDetailUrl);
        Log.i("zenrinix.push", "pushDetailAPI data " + pushDetailData);
        Log.i("zenrinix.push", "pushDetailAPI result " + result);
        return result;
    }

    /**
     * Requests a page of messages. The date range, page size, page number, title filter and read
     * filter are passed through as strings, with no checks here.
     */
    public String pushListAPI(String mobileID, String searchStDate, String searchEnDate, String blockCount, String currentPage, String searchTitle, String searchReadOk) {
        String pushListUrl = baseUrl + "/api/pushListAPI.do";
        this.requestData = new RequestSendData();
        String pushListData = this.requestData.getData("mobileID", mobileID, "searchStDate", searchStDate, "searchEnDate", searchEnDate, "blockCount", blockCount, "currentPage", currentPage, "searchTitle", searchTitle, "searchReadOk", searchReadOk);

        RequestUtil requestUtil = new RequestUtil();
        String result = "";
        try {
            result = requestUtil.execute(pushListUrl, pushListData).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("zenrinix.push", "pushListAPI url " + pushListUrl);
        Log.i("zenrinix.push", "pushListAPI data " + pushListData);
        Log.i("zenrinix.push", "pushListAPI result " + result);
        return result;
    }

    /**
     * Always sends refuse as "Y"; no method here sends any other value for it.
     */
    public String pushRefuseAPI(String mobileID) {
        String pushRefuseUrl = baseUrl + "/api/pushRefuseAPI.do";
        this.requestData = new RequestSendData();
        String pushRefuseData = this.requestData.getData("mobileID", mobileID, "refuse", "Y");

        RequestUtil requestUtil = new RequestUtil();
        String result = "";
        try {
            result = requestUtil.execute(pushRefuseUrl, pushRefuseData).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("zenrinix.push", "pushRefuseAPI url " + pushRefuseUrl);
        Log.i("zenrinix.push", "pushRefuseAPI data " + pushRefuseData);
        Log.i("zenrinix.push", "pushRefuseAPI result " + result);
        return result;
    }

    /**
     * Unlike the other methods, this one sends the device ID under the name "rcvNo" rather than
     * "mobileID"; updateTool is fixed to "push".
     */
    public String updateReadAPI(String mSeq, String mobileID, String mjSeq) {
        String updateReadUrl = baseUrl + "/api/updateReadAPI.do";
        this.requestData = new RequestSendData();
        String updateReadData = this.requestData.getData("mSeq", mSeq, "rcvNo", mobileID, "mjSeq", mjSeq, "updateTool", "push");

        RequestUtil requestUtil = new RequestUtil();
        String result = "";
        try {
            result = requestUtil.execute(updateReadUrl, updateReadData).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("zenrinix.push", "updateReadAPI url " + updateReadUrl);
        Log.i("zenrinix.push", "updateReadAPI data " + updateReadData);
        Log.i("zenrinix.push", "updateReadAPI result " + result);
        return result;
    }

    /**
     * Marks every message of the device as read in one request.
     */
    public String updateReadAllAPI(String mobileID) {
        String updateReadAllUrl = baseUrl + "/api/updateReadAllAPI.do";
        this.requestData = new RequestSendData();
        String updateReadAllData = this.requestData.getData("mobileID", mobileID, "updateTool", "push");

        RequestUtil requestUtil = new RequestUtil();
        String result = "";
        try {
            result = requestUtil.execute(updateReadAllUrl, updateReadAllData).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("zenrinix.push", "updateReadAllAPI url " + updateReadAllUrl);
        Log.i("zenrinix.push", "updateReadAllAPI data " + updateReadAllData);
        Log.i("zenrinix.push", "updateReadAllAPI result " + result);
        return result;
    }

    /**
     * Sends the same fields as updateReadAPI, except that the device ID goes under "mobileID".
     */
    public String updateReceiveAPI(String mSeq, String mobileID, String mjSeq) {
        String updateReceiveAPIUrl = baseUrl + "/api/updateReceiveAPI.do";
        this.requestData = new RequestSendData();
        String updateReceiveAPIData = this.requestData.getData("mSeq", mSeq, "mobileID", mobileID, "mjSeq", mjSeq, "updateTool", "push");

        RequestUtil requestUtil = new RequestUtil();
        String result = "";
        try {
            result = requestUtil.execute(updateReceiveAPIUrl, updateReceiveAPIData).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("zenrinix.push", "updateReceiveAPI url : " + updateReceiveAPIUrl);
        Log.i("zenrinix.push", "updateReceiveAPI data : " + updateReceiveAPIData);
        Log.i("zenrinix.push", "updateReceiveAPI result : " + result);
        return result;
    }
}
