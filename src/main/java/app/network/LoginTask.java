/*
 * Logs a user in on a background thread and fills the shared Session with the result. startLogin
 * stores the credentials, tells the listener, and executes the task. doInBackground builds an
 * Authorization header from the credentials, asks the server for a token, stores it, and then
 * loads the account and its teams into Session. onPostExecute tells the listener about an error or
 * success. The listener and context are held weakly, so a collected listener gets no callback.
 */
package app.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.Network;
import com.beltato.moooplus.Session;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

import portfolio.Member;
import portfolio.Team;

public class LoginTask extends AsyncTask<Void, Void, String> {
    public interface LoginListener {
        void onLoginStarted();
        void onError(Exception e);
        void onSuccess(LoginTask task);
    }

    /**
     * Weak references keep a finished or slow task from holding the listener or context alive.
     */
    private WeakReference<LoginListener> listenerRef;
    private WeakReference<Context> contextRef;

    /**
     * Set by startLogin before execute, then read on the background thread.
     */
    private JSONObject credentials;
    /**
     * Any failing step stores its exception here, and deliverResult reports success or failure by
     * this field alone.
     */
    private Exception error;

    public LoginTask(Context context, LoginListener loginListener) {
        contextRef = new WeakReference<Context>(context);
        listenerRef = new WeakReference<LoginListener>(loginListener);
    }

    /**
     * Runs only after authToken has been stored. Any exception sets error and resets groups to an
     * empty list, so the listener gets onError even though a token was saved.
     */
    private void fetchAccountData() {
        try {
            ArrayList<Team> groups = new ArrayList<>();

            // Begin the server queries
            String response = Network.get(AppUtils.serverUrl + "/api/v3/account",
                    Session.buildAuthHeaders());
            if (response != null) {
                final JSONObject json = new JSONObject(response);

                Member accountMember = new Member();

                accountMember.userId = json.optInt("user_id");
                accountMember.username = json.optString("username");
                accountMember.country = json.optString("country");
                accountMember.school = json.optString("school");
                accountMember.fullName = json.optString("name");
                accountMember.photo = json.optString("photo");
                accountMember.email = json.optString("email");
                accountMember.role = json.optString("role");
                accountMember.details = json.optJSONObject("features");

                // A missing "features" object becomes an empty one, so details is never null after
                // this.
                if (accountMember.details == null) {
                    accountMember.details = new JSONObject();
                }

                // An account counts as enabled when "activated" is absent.
                accountMember.enabled = json.optBoolean("activated", true);

                JSONArray classes = json.optJSONArray("classes");
                if (classes == null) {
                    classes = new JSONArray();
                }

                accountMember.entries = new ArrayList<Hashtable<String, String>>();
                for (int i = 0; i < classes.length(); i++) {
                    JSONObject json_class = classes.getJSONObject(i);

                    Hashtable<String, String> entryObject = new Hashtable<String, String>();
                    // getString throws if a class lacks "name" or "id", which sends the whole
                    // fetch to the catch below.
                    entryObject.put("name", json_class.getString("name"));
                    entryObject.put("id", json_class.getString("id"));

                    accountMember.entries.add(entryObject);
                }

                if (accountMember.username == null) {
                    accountMember.username = Session.getInstance().email;
                }

                Session.getInstance().currentUser = accountMember;
                // Saves the credential's "authentication" value, which is the password in password
                // mode and the code in QR mode.
                Session.getInstance().password = credentials.optString("authentication");
                Session.getInstance().email = accountMember.username;
                // getString throws when "file_server" is absent, even after the user fields were
                // already saved.
                Network.setBaseUrl(json.getString("file_server"));
            }

            // The friends request still runs when the account response was null.
            response = Network.get(AppUtils.serverUrl + "/api/v3/friends",
                    Session.buildAuthHeaders());

            if (response != null) {
                JSONArray classes = new JSONObject(response).getJSONArray("classes");

                for (int i = 0; i < classes.length(); i++) {
                    JSONObject entryObj = classes.getJSONObject(i);
                    groups.add(new Team(entryObj));
                }

                // Add a local team
                if ((contextRef != null) && (contextRef.get() != null)) {
                    Context context = contextRef.get();
                    groups.add(Team.createLocal(new File(context.getFilesDir(), "localclass.json")));
                }
            }

            Session.getInstance().groups = groups;
        } catch (Exception e) {
            error = e;

            Session.getInstance().groups = new ArrayList<>();
        }
    }

    /**
     * Password mode sends "basic " plus the Base64 of "username:password", and QR mode sends "qr "
     * plus the raw code. Mode names match case-insensitively, and a missing mode reads as "" and
     * is rejected.
     */
    protected String authenticate(Void... params) {
        try {
            if(credentials != null) {
                String mode = credentials.optString("mode");
                String auth = credentials.optString("authentication");
                String authMode;

                if (mode.equalsIgnoreCase("password")) {
                    authMode = "basic";
                    auth = AppUtils.base64Encode(credentials.optString("username") + ":" + auth);
                } else if (mode.equalsIgnoreCase("qr_code")) {
                    authMode = "qr";
                } else {
                    error = new Exception("Invalid authentication");
                    return null;
                }

                Log.d("ASS", "Params = ~***~ / ~" + authMode + "~");

                Hashtable<String, String> headers = new Hashtable<>();
                headers.put("Authorization", authMode + " "  + auth);

                String response = Network.get(AppUtils.serverUrl + "/api/v3/token",
                        headers);
                // A null response counts as a network failure, and its message reaches the
                // listener through error.
                if (response == null) {
                    throw new Exception("Unable to communicate with the server. Please try again.");
                } else {
                    JSONObject json = new JSONObject(response);
                    // Any status other than "ok" becomes an exception carrying the server's "msg"
                    // text.
                    if(! json.getString("status").equals("ok")) {
                        throw new Exception(json.getString("msg"));
                    }
                    Session.getInstance().authToken = json.getString("token");

                    fetchAccountData();

                    // The raw token response is returned, but deliverResult decides from error
                    // alone.
                    return response;
                }
            } else {
                error = new Exception("Invalid authentication");
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
            return null;
        }
    }

    public JSONObject getCredentials() {
        return credentials;
    }

    /**
     * The credential object uses the same keys that authenticate reads.
     */
    public void loginWithQrCode(String code) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("mode", "qr_code");
            obj.put("authentication", code);
        } catch(Exception e) {
            e.printStackTrace();
        }
        startLogin(obj);
    }

    public void loginWithPassword(String username, String password) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("mode", "password");
            obj.put("username", username);
            obj.put("authentication", password);
        } catch(Exception e) {
            e.printStackTrace();
        }
        startLogin(obj);
    }

    /**
     * onLoginStarted runs synchronously on the calling thread before the task starts. AsyncTask.execute
     * must be called from the main thread.
     */
    public void startLogin(JSONObject obj) {
        // Must be set before execute, because doInBackground reads it. An AsyncTask runs only
        // once, so a second startLogin on the same instance throws.
        credentials = obj;

        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onLoginStarted();
        }

        this.execute();
    }

    /**
     * Runs on the main thread after the work finishes. If the listener has been collected, the
     * outcome is dropped.
     */
    protected void deliverResult(String result) {
        if (listenerRef != null && listenerRef.get() != null) {
            if (error != null) {
                listenerRef.get().onError(error);
            } else {
                listenerRef.get().onSuccess(this);
            }
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        return authenticate(voids);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }
}
