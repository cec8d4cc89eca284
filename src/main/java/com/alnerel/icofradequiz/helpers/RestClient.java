/*
 * Sends every request as a POST through one shared AsyncHttpClient, to a base URL followed by an
 * endpoint path. The base is looked up on each call, so setting the icofrade.server property
 * redirects later requests without a restart. The base must end with a slash, since the paths are
 * appended directly.
 */
package com.alnerel.icofradequiz.helpers;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * One HTTP client for every call to the quiz server. The server's base URL is the system property
 * icofrade.server when set, read at each request, else the real host.
 */
public class RestClient {

    public static final String BASE_URL = "http://quiz.example/web/trivial/";

    public static final String URL_API_CATEGORIES = "api/categories";
    public static final String URL_API_CREATEGAME = "api/createGame";
    public static final String URL_API_GETQUESTIONS = "api/getQuestions";
    public static final String URL_API_REPORTERROR = "api/reportError";

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        return System.getProperty("icofrade.server", BASE_URL) + relativeUrl;
    }
}
