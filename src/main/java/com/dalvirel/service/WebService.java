/*
 * Wraps the app's REST backend calls behind static methods that send JSON requests and report back
 * through one of two callback interfaces. Most calls build a URL from API_HOST plus a path,
 * optionally fill a JSONObject body, and go through sendRequest or sendRequestArray, which queue a
 * Volley request carrying the user's token as an Authorization header. init must run first,
 * because every Volley call adds to the shared static mRequestQueue. Chat messages and game
 * requests go through separate async tasks that return a raw string. Avatar upload and bitmap
 * download use blocking Apache HttpClient calls instead.
 */
package com.dalvirel.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.Clue;
import com.dalvirel.model.GameRequest;
import com.dalvirel.model.User;
import com.dalvirel.util.MyLog;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService {
    public static final String TAG = "Backend Service";
    /**
     * One queue is shared by every Volley call here; it stays null until init runs, and adding a
     * request before that throws a NullPointerException.
     */
    static RequestQueue mRequestQueue;
    /**
     * Used in milliseconds for both the connect timeout and the socket read timeout of the two
     * blocking HttpClient methods; Volley requests keep their own retry policy.
     */
    private static final int CONNECTION_TIMEOUT = 25000;

    /**
     * Read once when the class loads, so changing the system property afterwards has no effect;
     * paths are appended directly, so they carry their own leading slash.
     */
    public static final String API_HOST = System.getProperty("flightchat.api_host", "https://api.buzzapp.example");

    public static final String API_ME = "/api/users/me/";
    public static final String API_ONLINE_USER = "/api/stats/onlineusers/";

    public static final String API_PUSH_TOKENS = "tokens/";
    public static final String API_UPLOAD_AVATAR = API_HOST + "/api/avatars/";

    /**
     * JSON object request whose headers come only from the optional token, and which records the
     * Set-Cookie header of the response it parses.
     */
    public static class CustomJsonRequest extends JsonObjectRequest {
        public CustomJsonRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
        }

        public String getToken() {
            return token;
        }

        public void setToken(String _token) {
            token = _token;
        }

        /**
         * Stays null for login, so that request goes out with no Authorization header; the other
         * sendRequest-based calls set it from the User before queueing.
         */
        String token = null;

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // Builds a fresh map on each call, so the only header added is Authorization; for a
            // token "abc" the value is "Token abc", and a null or empty token adds nothing.
            Map<String, String> headers = new HashMap<String, String>();
            if (token != null && token.length() > 0) {
                headers.put("Authorization", "Token " + token);
            }
            return headers;
        }


        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            // Runs on Volley's worker thread before delivery, so getCookie returns the value only
            // after the response has arrived; a header that is absent leaves it null.
            cookie = response.headers.get("Set-Cookie");
            return super.parseNetworkResponse(response);
        }

        String cookie;

        public String getCookie() {
            return cookie;
        }
    }

    /**
     * Array request built with Volley's URL-only constructor, which issues a GET with no body;
     * unlike CustomJsonRequest it records no cookie.
     */
    public static class CustomJsonArrayRequest extends JsonArrayRequest {
        public CustomJsonArrayRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
            super(url, listener, errorListener);
        }

        public String getToken() {
            return token;
        }

        public void setToken(String _token) {
            token = _token;
        }

        String token = null;

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<String, String>();
            if (token != null && token.length() > 0) {
                headers.put("Authorization", "Token " + token);
            }
            return headers;
        }
    }

    /**
     * Must be called once before any request method; calling it again replaces the queue for later
     * requests.
     */
    public static void init(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
    }

    //call back for volley
    public interface CallBack {
        /**
         * On success result is true, response holds the parsed body and error is null; on failure
         * result is false, response is null and error describes the cause.
         */
        void onResponse(boolean result, JSONObject response, VolleyError error);
    }

    public interface CallBackArray {
        void onResponse(boolean result, JSONArray response, VolleyError error);
    }


    /**
     * Posts the social credential to the "me" endpoint without any token, and returns the queued
     * request so the caller can read getCookie once the response has come back.
     */
    public static CustomJsonRequest login(String socialtype, String socialToken, final CallBack callBack) {
        JSONObject params = new JSONObject();
        try {
            // The social type itself is the JSON key, so socialtype "x" with token "t" sends
            // {"x":"t"}; a null key makes put throw and the body goes out empty.
            params.put(socialtype, socialToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("Params", socialtype);

        CustomJsonRequest request = new CustomJsonRequest(Request.Method.POST, API_HOST + API_ME,
                params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (callBack != null) {
                    callBack.onResponse(true, jsonObject, null);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (callBack != null) {
                    callBack.onResponse(false, null, volleyError);
                }
            }
        });

        // The request is queued before it is returned, so the caller may read it but must not
        // queue it again.
        mRequestQueue.add(request);
        return request;
    }

    /**
     * PATCHes the given fields to the user's own URI; the URI is appended to API_HOST with no
     * separator added.
     */
    public static void updateProfile(final User user, JSONObject params, final CallBack callBack) {
        Log.d("Updated Profile", API_HOST + user.getUri() + "|" + params.toString());

        CustomJsonRequest request = new CustomJsonRequest(Request.Method.PATCH, API_HOST + user.getUri(),
                params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (callBack != null) {
                    callBack.onResponse(true, jsonObject, null);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (callBack != null) {
                    callBack.onResponse(false, null, volleyError);
                }
            }
        });
        // Set before queueing so that getHeaders, which Volley calls when it sends the request,
        // sees the token.
        request.setToken(user.getToken());

        mRequestQueue.add(request);
    }

    /**
     * Shared path for the JSON-object calls: any method and a full URL; a null params sends no
     * body, which the GET and DELETE callers below rely on.
     */
    public static void sendRequest(final User user, JSONObject params, String url, int method, final CallBack callBack) {
        Log.d("API: and token", url);

        if (params != null)
            Log.d("AI Params", params.toString());

        CustomJsonRequest request = new CustomJsonRequest(method, url,
                params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {

                if (callBack != null) {
                    callBack.onResponse(true, jsonObject, null);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (callBack != null) {
                    callBack.onResponse(false, null, volleyError);
                }
            }
        });
        // Reads user.getToken() at call time, so a token changed later does not affect this
        // request.
        request.setToken(user.getToken());

        mRequestQueue.add(request);
    }

    /**
     * Array counterpart of sendRequest; always a GET with no body, so every filter goes in the
     * URL.
     */
    public static void sendRequestArray(final User user, String url, final CallBackArray callBack) {
        Log.d("API: and token", url);

        CustomJsonArrayRequest request = new CustomJsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonArray) {

                        if (callBack != null) {
                            callBack.onResponse(true, jsonArray, null);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (callBack != null) {
                    callBack.onResponse(false, null, volleyError);
                }
            }
        });
        request.setToken(user.getToken());

        mRequestQueue.add(request);
    }


    /**
     * Creates a ping from the clue's first two words, position and mask, then writes the server's
     * ping ID back into the same Clue object before the caller's callback runs.
     */
    public static void sendPing(final User user, final Clue clue, final CallBack callBack) {

        JSONObject params = new JSONObject();
        try {
            params.put("clue1", clue.getFirstWord());
            params.put("clue2", clue.getSecondWord());
            params.put("latitude", clue.getLatitude());
            params.put("longitude", clue.getLongitude());
            params.put("mask", clue.getMaskId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = API_HOST + "/api/pings/";

        sendRequest(user, params, url, Request.Method.POST, new CallBack() {
            @Override
            public void onResponse(boolean result, JSONObject response, VolleyError error) {
                // Only the success path touches the clue; Gson maps the response onto a throwaway
                // Clue just to pull out its ping ID.
                if (result) {
                    Gson gson = new Gson();
                    Clue newClue = gson.fromJson(response.toString(), Clue.class);
                    // updatePing and buzzAPing build their requests from this ID, so they only
                    // reach the right ping after sendPing has succeeded.
                    clue.setPingID(newClue.getPingID());
                }

                if (callBack != null) {
                    callBack.onResponse(result, response, error);
                }
            }
        });
    }

    /**
     * Sends only the third word as a partial update of an existing ping.
     */
    public static void updatePing(User user, Clue clue, CallBack callBack) {
        JSONObject params = new JSONObject();
        try {
            params.put("clue3", clue.getThirdWord());

        } catch (Exception e) {
            e.printStackTrace();
        }

        // With a ping ID of 42 the URL becomes API_HOST + "/api/pings/42/".
        String url = API_HOST + "/api/pings/" + clue.getPingID() + "/";
        sendRequest(user, params, url, Request.Method.PATCH, callBack);
    }

    public static void getNearbyPings(User user, double lat, double lng, CallBackArray callBack) {
        // The doubles are turned into text by Java's string conversion, so 48.5 and 2.25 give
        // "?latitude=48.5&longitude=2.25", while a magnitude under 0.001 appears in E notation
        // such as "1.0E-4".
        String url = API_HOST + "/api/pings/" + "?latitude=" + lat + "&longitude=" + lng;
        sendRequestArray(user, url, callBack);
    }

    public static void reveal(User user, String userID, CallBack callBack) {
        // The userID is inserted into the path as given, so "7" targets "/api/buzz/7/reveal/".
        String url = API_HOST + "/api/buzz/" + userID + "/" + "reveal/";
        sendRequest(user, null, url, Request.Method.POST, callBack);

    }

    public static void cancelUser(User user, String userID, CallBack callBack) {
        // Same buzz path as reveal but without the action suffix, sent as DELETE.
        String url = API_HOST + "/api/buzz/" + userID + "/";
        sendRequest(user, null, url, Request.Method.DELETE, callBack);

    }

    public static void resetBuzz(User user, String userID, CallBack callBack) {
        // Uses DELETE on the reset sub-path rather than POST.
        String url = API_HOST + "/api/buzz/" + userID + "/" + "reset/";
        sendRequest(user, null, url, Request.Method.DELETE, callBack);

    }


    public static void deleteConversation(User user, String userID, CallBack callBack) {
        // Uses DELETE with no body, so only the path identifies the conversation.
        String url = API_HOST + "/api/chat/" + userID + "/";
        sendRequest(user, null, url, Request.Method.DELETE, callBack);
    }

    public static void getMyBuzz(User user, CallBack callBack) {
        // Builds the first buzz-list URL; the overload below takes a full URL instead.
        String url = API_HOST + "/api/buzz/";
        sendRequest(user, null, url, Request.Method.GET, callBack);
    }

    public static void getAdsFrequency(User user, CallBack callBack) {
        // Each configuration key is fetched as a single object from its own path.
        String url = API_HOST + "/api/configuration/ADS_FREQUENCY/";
        sendRequest(user, null, url, Request.Method.GET, callBack);
    }

    public static void getLogoFrequency(User user, CallBack callBack) {
        String url = API_HOST + "/api/configuration/LOGO_UPDATE_FREQUENCY/";
        sendRequest(user, null, url, Request.Method.GET, callBack);
    }

    public static void getMask(User user, CallBackArray callBack) {
        // The masks and logos lists are JSON arrays, so they use the array request.
        String url = API_HOST + "/api/masks/";
        sendRequestArray(user, url, callBack);
    }

    public static void getLogo(User user, CallBackArray callBack) {
        String url = API_HOST + "/api/logos/";
        sendRequestArray(user, url, callBack);
    }

    /**
     * Sends a GET to a complete URL supplied by the caller, without prefixing API_HOST.
     */
    public static void getMyBuzz(User user, String url, CallBack callBack) {
        MyLog.d("Next Url", url);

        sendRequest(user, null, url, Request.Method.GET, callBack);
    }

    public static void getOnlineUsers(User user, double lat, double lng, CallBack callBack) {
        // Coordinates are formatted the same way as in getNearbyPings, but the reply is read as an
        // object.
        String url = API_HOST + API_ONLINE_USER + "?latitude=" + lat + "&longitude=" + lng;
        sendRequest(user, null, url, Request.Method.GET, callBack);
    }

    /**
     * Refers to a ping by the ID that sendPing stored in the clue.
     */
    public static void buzzAPing(User user, Clue clue, CallBack callBack) {
        JSONObject params = new JSONObject();
        try {
            params.put("ping_id", clue.getPingID());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String url = API_HOST + "/api/buzz/";
        sendRequest(user, params, url, Request.Method.POST, callBack);
    }

    //android token
    public static void sendToken(User user, String token, CallBack callBack) {
        // The push token is sent in a body to the user's tokens collection.
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String url = API_HOST + "/api/users/me/tokens/";
        sendRequest(user, params, url, Request.Method.POST, callBack);
    }

    /**
     * Removal uses DELETE with the same {"token": ...} body as sendToken.
     */
    public static void removeToken(User user, String token, CallBack callBack) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String url = API_HOST + "/api/users/me/tokens/";
        sendRequest(user, params, url, Request.Method.DELETE, callBack);

    }

    /**
     * Reads any user's profile by ID, with the caller's token for authorization.
     */
    public static void getProfile(User user, String userID, CallBack callBack) {
        String url = API_HOST + "/api/users/" + userID + "/";

        sendRequest(user, null, url, Request.Method.GET, callBack);

    }

    /**
     * The minID value reaches the server only through the URL; for 120 the path ends in
     * "/?start=120".
     */
    public static void getMessages(User user, User receiveUser, int minID, CallBack callBack) {
        // A GET carries no body, so start goes in the query string.
        JSONObject params = new JSONObject();
        try {
            params.put("start", minID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String url = API_HOST + "/api/chat/" + receiveUser.getUserID() + "/?start=" + minID;
        sendRequest(user, null, url, Request.Method.GET, callBack);
    }

    /**
     * The ID of the user to block travels in the body, not in the path.
     */
    public static void blockUser(User user, String blockedUserID, CallBack callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("blocked_user", blockedUserID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String url = API_HOST + "/api/blockusers/";

        sendRequest(user, params, url, Request.Method.POST, callback);

    }

    /**
     * transType is sent as a JSON number under "transaction_type".
     */
    public static void createTransaction(final User user, int transType, CallBack callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("transaction_type", transType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String url = API_HOST + "/api/transactions/";
        sendRequest(user, params, url, Request.Method.POST, callback);

    }

    /**
     * Forwards the caller's body unchanged, so its shape is decided entirely by the caller.
     */
    public static void syncData(final User user, JSONObject params, CallBack callback) {
        String url = API_HOST + "/api/datasync/";
        sendRequest(user, params, url, Request.Method.POST, callback);
    }

    /**
     * The language string is appended raw to the query, so the caller must supply text that is
     * already valid in a URL.
     */
    public static void requestGames(final User user, String language, CallBackArray callBack) {
        String url = API_HOST + "/api/game/?language=" + language;
        sendRequestArray(user, url, callBack);
    }

    /**
     * Sends a chat message through SendMessageAsyncTask instead of Volley and turns the raw string
     * reply into the same CallBack contract; callBack is called without a null check, so it must
     * be supplied.
     */
    public static void sendMessage(final Context mContext, final User user, final ChatMessage message, String receiverID, final CallBack callBack) {

        String url = API_HOST + "/api/chat/" + receiverID + "/";

        SendMessageAsyncTask sendMessage = new SendMessageAsyncTask(mContext, url, message, user.getToken(), new RequestAsyncTask.CallBack() {
            @Override
            public void onCallBack(String response, Exception ex) {
                // A non-null string is treated as success if it parses as JSON, whatever status
                // produced it.
                if (response != null) {
                    try {
                        MyLog.d("sendMessage", "Finished");

                        MyLog.d("sendMessage responese", response);

                        JSONObject messageResponse = new JSONObject(response);

                        callBack.onResponse(true, messageResponse, null);

                    } catch (Exception e) {
                        e.printStackTrace();

                        // A body that is not valid JSON becomes a failure carrying the parse
                        // error's message.
                        callBack.onResponse(false, null, new VolleyError(e.getLocalizedMessage()));
                    }
                } else {
                    if (ex != null) {
                        // With no body, the task's exception message is passed on if there is one,
                        // otherwise the generic text "Error".
                        callBack.onResponse(false, null, new VolleyError(ex.getLocalizedMessage()));
                    } else {
                        callBack.onResponse(false, null, new VolleyError("Error"));
                    }
                }
            }
        });
        sendMessage.execute();
    }

    /**
     * Sends the game request to its own URI through UpdateGameRequestAsyncTask, then maps the
     * string reply to CallBack the same way sendMessage does.
     */
    public static void updateGameRequest(final Context mContext, final User user, GameRequest request, final CallBack callBack) {

        String url = API_HOST + request.getUri();
        UpdateGameRequestAsyncTask updateGameRequestAsyncTask = new UpdateGameRequestAsyncTask(mContext, url, request, user.getToken(), new RequestAsyncTask.CallBack() {
            @Override
            public void onCallBack(String response, Exception ex) {
                if (response != null) {
                    try {
                        MyLog.d("sendMessage", "Finished");

                        MyLog.d("sendMessage responese", response);

                        JSONObject messageResponse = new JSONObject(response);

                        callBack.onResponse(true, messageResponse, null);

                    } catch (Exception e) {
                        e.printStackTrace();

                        callBack.onResponse(false, null, new VolleyError(e.getLocalizedMessage()));
                    }
                } else {
                    if (ex != null) {
                        ex.printStackTrace();
                        callBack.onResponse(false, null, new VolleyError(ex.getLocalizedMessage()));
                    } else {
                        callBack.onResponse(false, null, new VolleyError("Error"));
                    }
                }
            }
        });
        updateGameRequestAsyncTask.execute();

    }

    public static void downloadAnswer(final Context mContext, final User user, GameRequest request, final CallBack callBack) {
        // On success the callback gets result true but a null response, so callers must not read a
        // body from it.
        DownloadFileAsyncTask downloadFileAsyncTask = new DownloadFileAsyncTask(mContext, request, new RequestAsyncTask.CallBack() {
            @Override
            public void onCallBack(String response, Exception ex) {
                // A null response means the download failed and no answer file was written.
                if (response != null) {
                    callBack.onResponse(true, null, null);
                } else {
                    callBack.onResponse(false, null, new VolleyError(ex != null ? ex.getLocalizedMessage() : "Error"));
                }
            }
        });
        downloadFileAsyncTask.execute();
    }

    /**
     * Blocking multipart PATCH of a JPEG file to the user's URI; it must run off the main thread,
     * and it returns the parsed JSON reply or null if the call, I/O or parsing fails.
     */
    public static JSONObject uploadAvatar(final User user, String fileName, String fieldName, String sourceFilePath) {

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, CONNECTION_TIMEOUT);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        // The target is the user's URI rather than the avatars endpoint constant.
        HttpPatch httppatch = new HttpPatch(API_HOST + user.getUri());

        JSONObject jsonResponse = null;

        try {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            File file = new File(sourceFilePath);

            // The part is always labelled image/jpeg and named fileName, whatever the file
            // actually contains.
            ContentType contentType = ContentType.create("image/jpeg");
            FileBody bin = new FileBody(file, contentType, fileName);

            // fieldName is used as the multipart form field name, not as a URL; the PATCH
            // target is always the user's own URI.
            builder.addPart(fieldName, bin);
            HttpEntity httpEntity = builder.build();
            // Adds the same "Token <token>" header that the Volley requests use.
            httppatch.addHeader("Authorization", "Token " + user.getToken());
            httppatch.setEntity(httpEntity);
            HttpResponse response = httpclient.execute(httppatch);

            HttpEntity entity = response.getEntity();
            String value = EntityUtils.toString(entity);
            // The status code is not checked, so any reply body that parses as a JSON object is
            // returned, error replies included.
            jsonResponse = new JSONObject(value);

        } catch (ClientProtocolException e) {
            MyLog.p(e);
        } catch (IOException e) {
            MyLog.p(e);
        } catch (JSONException e) {
            MyLog.p(e);
        }
        // Runs after the try when one of the three caught exceptions occurs or nothing fails,
        // releasing the connection either way.
        httpclient.getConnectionManager().shutdown();

        return jsonResponse;
    }

    /**
     * Blocking GET that decodes the response body into a Bitmap; returns null when the status is
     * not 200, there is no body, the image cannot be decoded, or an exception occurs.
     */
    public static Bitmap downloadFile(String url) {
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, CONNECTION_TIMEOUT);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpGet httpget = new HttpGet(url);

        Bitmap bitmap = null;

        try {
            HttpResponse response = httpclient.execute(httpget);
            // Only a 200 reply is decoded; any other status falls through to return null without
            // reading the body.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream inputStream = null;
                    try {
                        // getting contents from the stream
                        inputStream = entity.getContent();

                        // decoding stream data back into image Bitmap that android understands
                        bitmap = BitmapFactory.decodeStream(inputStream);


                    } finally {
                        // The stream is closed and the entity consumed even when decoding throws,
                        // so the connection is released before the exception reaches the outer
                        // catch.
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        entity.consumeContent();
                    }
                }
            }
        } catch (Exception e) {
            // Aborting the GET drops the connection that the failure left in an unknown state.
            httpget.abort();
            MyLog.p(e);
        }

        // Stays null on every failure path, so callers tell failure from success only by this
        // value.
        return bitmap;
    }

}
