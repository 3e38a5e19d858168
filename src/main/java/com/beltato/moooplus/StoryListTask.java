/*
 * Fetches the story list from the server on a background thread and hands it to StoryManager on
 * the main thread. The last ok response is kept in a private story.json file as a fallback.
 * doInBackground calls fetchStories, which records any failure in lastError. onPostExecute then
 * calls handleResult, which checks that error, may substitute the cache, rewrites the cache from
 * ok data, parses it and notifies the listeners.
 */
package com.beltato.moooplus;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Async task that fetches the story list, caching it and falling back to the cache on failure.
 */
public class StoryListTask extends AsyncTask<String, Void, String> {
    /**
     * Written on the worker thread and read in handleResult; AsyncTask makes doInBackground's
     * writes visible to onPostExecute.
     */
    private Exception lastError;

    /**
     * Held weakly so a pending task does not keep its Context alive; if the Context is gone when
     * the result arrives, handleResult does nothing.
     */
    private WeakReference<Context> contextRef;

    private CompleteListener completeListener;
    private ErrorListener errorListener;

    public StoryListTask (Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    /**
     * Returns this so setters can be chained before execute; both listeners are called on the main
     * thread from onPostExecute.
     */
    public StoryListTask setErrorListener(ErrorListener listener) {
        errorListener = listener;

        return this;
    }

    public StoryListTask setCompleteListener(CompleteListener listener) {
        completeListener = listener;

        return this;
    }

    protected String fetchStories(String ... params) {
        String result = null;

        try {
            result = Network.get(AppUtils.serverUrl + "/api/v3/stories?src=android", Session.buildAuthHeaders());
        } catch (Exception exc) {
            lastError = exc;
            exc.printStackTrace();
        }

        return result;
    }

    protected void handleResult(String result) {
        Context context = contextRef.get();
        if (context == null) return;

        // Detect error
        if (lastError != null || result == null) {

            // Try cache read
            try {
                Log.d("Task", "Read cache!");

                FileInputStream fis = context.openFileInput("story.json");

                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                result = sb.toString();
                lastError = null;

                Log.d("Task", "Cache = " + result);
            } catch (Exception exc) {
                // With no readable cache either, the error is cleared so the null-result branch
                // below reports an empty list through onComplete instead of an error.
                lastError = null;
                exc.printStackTrace();
                result = null;
            }
        }

        if (lastError == null) {
            // Save
            try {
                Log.d("Task", "Write " + result);

                if (result == null) {
                    StoryManager.getInstance().parseStories(new JSONArray(), "");

                    if (completeListener != null) {
                        completeListener.onComplete();
                    }

                    return;
                }

                JSONObject obj = new JSONObject(result);

                // getString throws when status is missing; the catch below then reports it as an
                // error.
                if (obj.getString("status").equals("ok")) {
                    // Only an ok response replaces the cache.
                    FileOutputStream fos = context.openFileOutput("story.json", Context.MODE_PRIVATE);
                    fos.write(result.getBytes());
                    fos.flush();
                    fos.close();

                    String baseUrl;

                    baseUrl = obj.optString("base_url");

                    // An absent or empty base_url falls back to serverUrl plus a slash, which
                    // StoryManager uses as the prefix for image paths.
                    if (baseUrl.length() == 0) {
                        baseUrl = AppUtils.serverUrl + "/";
                    }

                    Log.d("ASS", "Base url = " + baseUrl);

                    JSONArray jsonArray = obj.optJSONArray("stories");

                    StoryManager.getInstance().parseStories(jsonArray, baseUrl);

                    if (completeListener != null) {
                        completeListener.onComplete();
                    }
                } else {
                    // A non-ok status reports the server's msg and leaves both the cache and
                    // StoryManager's list untouched.
                    if (errorListener != null) {
                        errorListener.onError(obj.optString("msg"));
                    }
                }

            } catch (Exception exc) {
                lastError = exc;
            }
        }

        if (lastError != null) {
            lastError.printStackTrace();

            if (errorListener != null) {
                errorListener.onError(lastError.getMessage());
            }
        }
    }

    @Override
    protected String doInBackground(String... params) {
        return fetchStories(params);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    public interface ErrorListener {
        void onError(String msg);
    }

    public interface CompleteListener {
        void onComplete();
    }
}
