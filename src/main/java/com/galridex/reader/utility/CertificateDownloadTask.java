/*
 * Asks the server on a background thread whether one course has a certificate. Then, on the main
 * thread, it opens a certificate address in an app that handles ACTION_VIEW, shows the server's
 * message, or shows a localized generic error. doInBackground leaves its findings in the fields
 * message and certificateAvailable, and onPostExecute reads them, relying on AsyncTask running the
 * second after the first.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificateDownloadTask extends AsyncTask<Void, Void, String> {

    private Context context;
    private final String courseId;
    private final ApplicationLevel appLevel;
    /**
     * Stays false unless the details call succeeds and reports certificateDetails as true.
     */
    boolean certificateAvailable = false;
    String message;
    public CertificateDownloadTask(Context context, String courseId) {
        this.context = context;
        this.courseId = courseId;
        this.appLevel = ApplicationLevel.getInstance();
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Default object kept when the request throws, so the status check below still has a
        // response to read rather than null.
        ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
        HashMap params = new HashMap<>();
        try {
            final String completionPath = "v1/courses/" + courseId + "/certificate/details";
            response = ApiClient.sendGetAfterLogin(completionPath, params, true);
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
        }

        // Only status 200 with a body whose response field is the string "true" returns "true";
        // other status codes, unparsable JSON and any other value fall through to "false".
        if (response.getStatusCode() == 200) {
            try {
                JSONObject res = new JSONObject(response.getBody());
                if (res.getString("response").equals("true")) {
                    message = res.optString("message", "");
                    // A missing certificateDetails field counts as no certificate, and a missing
                    // message gives an empty toast.
                    certificateAvailable = res.optBoolean("certificateDetails", false);
                    return "true";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "false";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (result.equals("true")) {
            if(certificateAvailable) {
                Toast.makeText(context, "Downloading certificate", Toast.LENGTH_SHORT).show();
                // Built from the server base address and course id, with the session token, user
                // id and organisation id added as query parameters, then handed to whichever app
                // resolves the view intent.
                String certificateUrl = ApiClient.serverUrl("https://api-host.example/readerapi/") + "courses/" + courseId + "/certificate?mobile=mobile&authToken=" + appLevel.getSessionAuthToken() + "&userId=" + appLevel.getUserId() + "&orgId=" + appLevel.getOrganisationId();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(certificateUrl));
                context.startActivity(i);
            } else {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, appLevel.getLocalizedString(R.string.somethingwentwrong2, "somethingwentwrong2"), Toast.LENGTH_SHORT).show();
        }
    }
}
