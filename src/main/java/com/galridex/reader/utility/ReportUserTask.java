/*
 * Reports a user to the server in the background and shows a toast with the outcome. The user id
 * passed to execute goes into the path "users/<id>/reportuser/" with an empty form body.
 * doInBackground returns "no_internet", "true" for status 200 or "false", and onPostExecute shows
 * a different localized message for each.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;

import java.io.IOException;
import java.util.HashMap;

public class ReportUserTask extends AsyncTask<String, Void, String> {

    private final Context context;

    public ReportUserTask(Context context) {
        this.context = context;

    }

    @Override
    protected String doInBackground(String... params) {

        if (!AppUtils.isNetworkConnected(context)) {
            return "no_internet";
        }

        // Kept if postRequest throws IOException, so the status check below then runs on this
        // placeholder instead of a server reply.
        ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
        HashMap<String, String> data = new HashMap<>();

        try {
            // Only params[0] is read, so execute must be given at least one argument.
            response = ApiClient.postRequest("users/"
                    + params[0] + "/reportuser/", data);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (response.getStatusCode() == 200) {
            return "true";
        }

        return "false";
    }

    @Override
    protected void onPostExecute(String result) {

        super.onPostExecute(result);

        // Only the literal "true" counts as success; any other result except "no_internet" shows
        // the generic error message.
        if (result.equalsIgnoreCase("true")) {
            Toast.makeText(context, ApplicationLevel.getInstance().getLocalizedString(R.string.report_user_msg, "report_user_msg"), Toast.LENGTH_LONG).show();
        } else if (result.equalsIgnoreCase("no_internet")) {
            Toast.makeText(context, ApplicationLevel.getInstance().getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, ApplicationLevel.getInstance().getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
        }
    }
}
