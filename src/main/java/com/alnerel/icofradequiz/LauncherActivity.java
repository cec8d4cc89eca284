/*
 * Asks the quiz server for the project's categories as soon as the activity is created. It turns
 * the response's data field into Category objects with Gson and passes them to MainActivity_ as a
 * serializable extra, then closes itself. A failed request, or a response without a data string,
 * schedules the same request again 3 seconds later, with no limit on attempts.
 */
package com.alnerel.icofradequiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.alnerel.icofradequiz.gson.Category;
import com.alnerel.icofradequiz.helpers.Constants;
import com.alnerel.icofradequiz.helpers.RestClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * The app's start: loads the categories from the quiz server, then opens the main menu with them.
 * While the server can't be reached it asks again every 3 s.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadCategories();
    }

    private void loadCategories() {
        RequestParams params = new RequestParams();
        params.put("project", Constants.PROJECT);

        RestClient.post(RestClient.URL_API_CATEGORIES, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The anonymous TypeToken subclass keeps the generic element type, so Gson
                    // builds Category objects rather than plain maps.
                    Type type = new TypeToken<ArrayList<Category>>() {
                    }.getType();
                    // getString throws JSONException when data is absent or not usable as a
                    // string, and that path leads to retry instead of opening the menu.
                    ArrayList<Category> categories = new Gson().fromJson(response.getString("data"), type);
                    startActivity(new Intent(LauncherActivity.this, MainActivity_.class)
                            .putExtra(MainActivity_.CATEGORIES_EXTRA, categories));
                    // Finishing removes the launcher, so back from the menu does not land here
                    // again.
                    finish();
                } catch (JSONException e) {
                    retry();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                retry();
            }

            // JsonHttpResponseHandler calls this overload when the body can't be read as JSON,
            // such as a plain-text error page; it retries the same way.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                retry();
            }
        });
    }

    private void retry() {
        Log.d("ERROR", "categories error. Retrying...");
        // The delay keeps an unreachable server from being polled in a tight loop; after 3000 ms
        // loadCategories builds and sends a completely new request.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadCategories();
            }
        }, 3000);
    }
}
