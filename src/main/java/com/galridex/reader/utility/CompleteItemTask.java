/*
 * Posts a completion report for one course item to the server on a background thread and reports
 * the outcome to a NetworkCallback on the main thread. onPreExecute calls onComplete before the
 * request is made. doInBackground returns one of three status strings, and the success and
 * errorMessage fields carry the server's verdict across to onPostExecute, which picks
 * onItemCompleted, onError or onStart2 from them.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.os.AsyncTask;

import app.callbacks.NetworkCallback;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CompleteItemTask extends AsyncTask<Void, Void, String> {

    private final Context context;
    private final String courseId;
    private final String itemId;
    private final NetworkCallback listener;
    private String errorMessage;
    private boolean success = false;
    /**
     * Sent as the "time" form field after String.valueOf, so 1500 is posted as "1500".
     */
    long time;

    public CompleteItemTask(NetworkCallback listener, Context context, String courseId, String itemId, long time) {
        this.listener = listener;
        this.context = context;
        this.courseId = courseId;
        this.itemId = itemId;
        this.time = time;
    }

    @Override
    protected String doInBackground(Void... params) {

        if (!AppUtils.isNetworkConnected(context)) {
            return "no_internet";
        }

        // Kept if postRequest throws IOException, so the status check below then runs on this
        // placeholder instead of a server reply.
        ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
        Map<String, String> data = new HashMap<>();
        data.put("time", String.valueOf(time));

        try {
            response = ApiClient.postRequest("courses/"
                    + this.courseId + "/items/" + this.itemId
                    + "/completed", data);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // "true" means the body parsed and held a boolean "response", whether that boolean was
        // true or false; its value is kept in success. A body without "response", or with false
        // and no "message", throws JSONException and yields "false".
        if (response.getStatusCode() == 200) {
            try {
                JSONObject responseObject = new JSONObject(response.getBody());
                success = responseObject.getBoolean("response");

                if (!success) {
                    errorMessage = responseObject.getString("message");
                }
                return "true";
            } catch (JSONException e) {
                e.printStackTrace();
                return "false";
            }
        }

        return "false";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // A parsed server refusal goes to onError with the server's own message, while transport
        // or parse failures get the generic localized text.
        if (result.equalsIgnoreCase("true")) {
            if (success) {
                listener.onItemCompleted(courseId, itemId);
            } else {
                listener.onError(errorMessage);
            }
        } else if (result.equalsIgnoreCase("no_internet")) {
            // The offline case goes to onStart2 rather than onError.
            listener.onStart2();
        } else {
            listener.onError(ApplicationLevel.getInstance().getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"));
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onComplete();
    }

}
