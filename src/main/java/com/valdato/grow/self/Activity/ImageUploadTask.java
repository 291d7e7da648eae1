/*
 * Uploads one image file with a text comment as a multipart form POST, off the UI thread. upload
 * builds the request with auth values from the "myPref.Grow" preferences and the uid from
 * AppState, runs it synchronously and reduces the reply to a status string. handleResult then runs
 * on the UI thread through onPostExecute and turns that string into a toast.
 */
package com.valdato.grow.self.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.valdato.grow.self.Model.Url;
import com.valdato.grow.self.state.AppState;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class ImageUploadTask extends AsyncTask {

    private String fileName, filePath, comment;
    /**
     * An AsyncTask instance runs only once, so each upload constructs a new task and with it a new
     * client.
     */
    private final OkHttpClient client = new OkHttpClient();
    private Context context;
    private SharedPreferences prefs;
    private Url url = new Url();
    final MainActivity activity;

    public ImageUploadTask(MainActivity activity, Context context, String aFilePath, String aFileName, String comment) {
        super();
        this.activity = activity;
        this.context = context;
        this.filePath = aFilePath;
        this.fileName = aFileName;
        this.comment = comment;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // upload ignores its params; the file path, file name and comment all come from the
        // constructor.
        return upload((String[]) params);
    }
    @Override
    protected void onPostExecute(Object result) {
        handleResult((String)result);
    }

    protected String upload(String... params) {
        String status = "";
        Log.d("Request initiated", "Initiated");

        // Preferences are read here on the background thread, so the headers carry the values
        // stored when the upload starts.
        prefs = context.getSharedPreferences("myPref.Grow", Context.MODE_PRIVATE);
        // The comment and the file go under uploaded_resource[...] field names. The file part is
        // sent as image/jpg with the given fileName, whatever the file's real format.
        RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("uploaded_resource[comment]", comment)
                .addFormDataPart("uploaded_resource[resource]", fileName, RequestBody.create(MediaType.parse("image/jpg"), new File(filePath)))
                .build();

        Request request = new Request.Builder()
                .header("Access-Token", prefs.getString("AccessToken", null))
                .header("Client", prefs.getString("ClientToken", null))
                .header("Expiry", prefs.getString("Expiry", null))
                .header("Uid", AppState.userPrefs.getUid())
                .url(url.getUploadImageUrl())
                .post(requestBody)
                .build();


        try {
            Response response = client.newCall(request).execute();
            Log.d("Status Code", String.valueOf(response.code()));
            // Only HTTP 200 is inspected. Any other code, and any IOException or JSONException,
            // leaves status as the empty string.
            if (response.code() == 200) {
                String responseString = response.body().string();
                JSONObject jsonObject = new JSONObject(responseString);
                Log.i("Succcess response: ", jsonObject.toString());
                // A 200 reply counts as success only when its JSON "code" is "1000"; for example
                // {"code":"1001"} gives "fail".
                if (jsonObject.getString("code").equals("1000")) {
                    status = "done";
                } else {
                    status = "fail";
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return status;
    }

    protected void handleResult(String result) {
        super.onPostExecute(result);
        // Both "fail" and the empty string fall into the else branch and show the same message.
        if(result.equals("done")) {
            Log.i("Image uploaded","wooohooo");
            Toast.makeText(activity.getApplicationContext(), "Image uploaded", Toast.LENGTH_LONG).show();

        } else {
            Log.i("Image not uploaded","ohho");
            Toast.makeText(activity.getApplicationContext(), "Image not uploaded.", Toast.LENGTH_LONG)
                    .show();
        }
    }
}
