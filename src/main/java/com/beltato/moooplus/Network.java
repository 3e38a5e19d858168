/*
 * Static HTTP helpers. get and post open an HttpURLConnection with optional headers, read the
 * whole body, and return it as a string. They return null for an anonymous session or any
 * exception. postForm and postEncoded URL-encode a parameter table into a form body for post.
 * logActivity builds an activity record and sends it to the server's log endpoint on an AsyncTask.
 * openFollowingRedirects follows redirects by hand, limited to five hops and to http or https
 * targets.
 */
package com.beltato.moooplus;

import activity.MainActivity;

import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

public class Network {

    /**
     * Process-wide and null until setBaseUrl is called; getBaseUrl supplies a default meanwhile.
     */
    private static String baseUrl;

    public static String getBaseUrl() {
        return baseUrl == null ? "http://media.example" : baseUrl;
    }

    public static class Response {
        public URLConnection connection;
        public InputStream stream;
    }

    /**
     * Redirects are followed here rather than by HttpURLConnection, so each hop's protocol and the
     * hop count can be checked.
     */
    public static Response openFollowingRedirects(URLConnection urlConnection) throws IOException {

        boolean redirect;
        int redirectCount = 0;
        InputStream stream;
        do {
            redirect = false;
            // Automatic following is turned off on every hop, including connections opened for
            // redirect targets.
            if (urlConnection instanceof HttpURLConnection) {
                ((HttpURLConnection)urlConnection).setInstanceFollowRedirects(false);
            }

            stream = urlConnection.getInputStream();
            if (urlConnection instanceof HttpURLConnection) {
                HttpURLConnection httpUrlConnection = (HttpURLConnection) urlConnection;
                int responseCode = httpUrlConnection.getResponseCode();
                // Follows 300 to 305 and 307, skipping 306 and 304. Any other code, such as 308,
                // is returned as is.
                if (responseCode >= 300 && responseCode <= 307 && responseCode != 306 && responseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    URL base = httpUrlConnection.getURL();
                    String location = httpUrlConnection.getHeaderField("Location");
                    URL next = null;

                    if (location != null) {
                        // A relative Location is resolved against the URL just requested.
                        next = new URL(base, location);
                    }
                    httpUrlConnection.disconnect();

                    // At most five redirects are followed: the counter reaches 5 after the fifth,
                    // so a sixth redirect throws.
                    if (next == null
                            || !(next.getProtocol().equals("http") || next.getProtocol()
                            .equals("https"))
                            || redirectCount >= 5) {
                        throw new SecurityException("illegal URL redirect");
                    }

                    urlConnection = next.openConnection();
                    redirectCount++;
                    redirect = true;
                }
            }
        } while (redirect);
        // Holds the final connection and its open stream; closing them is left to the caller.
        Response result = new Response();
        result.stream = stream;
        result.connection = urlConnection;
        return result;
    }

    public static void setBaseUrl(String val) {
        baseUrl = val;
    }

    /**
     * Only spaces and # are escaped; every other character passes through unchanged.
     */
    public static String encodeSpaces(String url) {
        url = url.replace(" ", "%20");
        url = url.replace("#", "%23");
        return url;
    }

    /**
     * Returns the response lines joined without line breaks. Any exception, including an error
     * status raised by getInputStream, ends in null.
     */
    public static String post (String destUrl, String data, Hashtable<String, String> extraHeaders) {

        //Cannot perform background network task while anonymous.
        if (Session.getInstance().isAnonymous()) {
            return null;
        }

        // toHttp returns its argument unchanged.
        destUrl = toHttp(destUrl);
        Log.d("POST", "Post to " + destUrl);
        Log.d("POST", "Data = " + data);

        try {
            URL mURl = new URL(destUrl);

            HttpURLConnection mConnection = (HttpURLConnection) mURl.openConnection();
            mConnection.setRequestMethod("POST");
            mConnection.setDoInput(true);
            mConnection.setDoOutput(true);

            if (extraHeaders != null) {
                for (String key : extraHeaders.keySet()) {
                    mConnection.setRequestProperty(key, extraHeaders.get(key));
                    Log.d("POST", "Set Param:" + key);
                }
            }

            // The body is written as UTF-8 and closed before the response is read.
            OutputStream os = mConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(data);
            writer.flush();
            writer.close();
            os.close();

            StringBuilder sb = new StringBuilder();
            InputStream is = mConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            is.close();

            mConnection.disconnect();
            Log.d("POST", "Ret = " + sb.toString());
            return sb.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;

    }

    /**
     * Sends an empty extra-header table, so no extra headers are set.
     */
    public static String postForm(String url, Hashtable<String, String> params) {

        return postEncoded(url, params, new Hashtable<String, String>());
    }

    public static String postEncoded(String url, Hashtable<String, String> params, Hashtable<String, String> extraHeaders) {

        StringBuilder content = new StringBuilder();
        if (params != null) {
            boolean first = true;
            // Hashtable iteration order is unspecified, so parameter order can vary. For example,
            // {a=1, b="x y"} gives "a=1&b=x+y" or "b=x+y&a=1".
            for (Map.Entry<String, String> entry: params.entrySet()){
                if (first == false){
                    content.append("&");
                }
                try {
                    content.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                            .append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    first = false;
                } catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }

        // Null or empty params yield an empty request body.
        return post(url,content.toString(), extraHeaders);
    }

    public static void logStory(String action, int storyId) {
        logActivity(action, storyId, null, Session.buildAuthHeaders());
    }

    /**
     * storyId values of 0 or less and a null status are left out. The app version is added only if
     * the package lookup succeeds.
     */
    public static void logActivity(String action, int storyId,
                                   String status, Hashtable<String, String> headers) {

        Hashtable<String, String> params = new  Hashtable<>();
        if (storyId > 0){
            params.put("story_id", "" + storyId);
        }
        if (status != null){
            params.put("status", status);
        }
        params.put("action", action);
        params.put("src", "android");
        try {
            PackageInfo pInfo = MainActivity.instance.getPackageManager().getPackageInfo(MainActivity.instance.getPackageName(), 0);
            String version = pInfo.versionName;
            params.put("version", version);
        } catch (Exception ex){
            ex.printStackTrace();
        }

        //Send the activity over to the server asynchronously
        new AsyncTask(){
            protected String sendLog(Hashtable<String, String>... params) {
                String url = PathUtils.resolvePath(AppUtils.serverUrl, "api/v3/activities/log");
                return Network.postEncoded(url, params[0], params[1]);
            }
            protected void logUsage(String result) {
                Log.d("ASS", "Post usage = " + result);
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                // objects[0] is the parameter table and objects[1] the headers, matching the array
                // passed to execute.
                return sendLog((Hashtable<String, String>[])objects);
            }

            @Override
            protected void onPostExecute(Object result) {
                logUsage((String)result);
            }
        }.execute(new Hashtable[]{params, headers});
    }

    public static String toHttp(String url) {
        return url;
    }

    /**
     * Returns the body only for status 200; any other status gives null even after the body has
     * been read.
     */
    public static String get(String destUrl, Hashtable<String, String> extraHeaders) {

        if (Session.getInstance().isAnonymous()) {
            return null;
        }

        destUrl = toHttp(destUrl);
        Log.d("GET", "URL = " + destUrl);

        try {

            URL mURl = new URL(destUrl);
            HttpURLConnection mConnection = (HttpURLConnection) mURl.openConnection();
            mConnection.setRequestMethod("GET");
            if (extraHeaders != null) {
                for (String key : extraHeaders.keySet()) {
                    mConnection.setRequestProperty(key, extraHeaders.get(key));
                    Log.d("GET", "Set Param:" + key);
                }
            }

            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(mConnection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();

            // Error statuses make getInputStream throw and land in the catch, so this else sees
            // codes such as 204 or 3xx.
            if (mConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return sb.toString();
            } else {
                // getResponseCode returns -1 when no valid status line was read, so only positive
                // codes are logged.
                if (mConnection.getResponseCode() > 0){
                    Log.d("GET", "" + mConnection.getResponseCode() + " Failed response = " + mConnection.getResponseMessage());
                }
                return null;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("GET", "Catch " + ex.getMessage() + " " + ex);
            return null;
        }
    }

}
