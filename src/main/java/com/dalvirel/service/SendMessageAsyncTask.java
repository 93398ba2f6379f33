/*
 * Posts one chat message to an HTTP endpoint as a multipart form with token authentication and
 * returns the response body text. The constructor hands the callback to RequestAsyncTask and keeps
 * the message, token and URL. doRequest overrides the base class method and builds the whole
 * request from those values each time it runs.
 */
package com.dalvirel.service;

import android.content.Context;

import com.dalvirel.model.ChatMessage;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class SendMessageAsyncTask extends RequestAsyncTask {

    String mUrl;
    Map<String, String> params;
    String token;
    ChatMessage message;

    public SendMessageAsyncTask(Context mContext, String url, ChatMessage _message, String _token, CallBack callBack) {
        super(callBack);
        message = _message;
        token = _token;
        mUrl = url;
    }

    @Override
    protected String doRequest() {

        // Forces HTTP/1.1 on a new DefaultHttpClient created for this single request.
        HttpParams params = new BasicHttpParams();
        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

        HttpClient mHttpClient = new DefaultHttpClient(params);
        String rs = null;
        try {
            HttpPost httppost = new HttpPost(mUrl);

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // Browser-compatible mode writes part headers the way a web form upload does.
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            builder.addTextBody("message", message.getMessage());
            // The file part is named "image" and is always labelled image/jpeg with filename
            // attach.png, whatever the file holds.
            if(message.getAttachImage()!= null){
                ContentType contentType = ContentType.create("image/jpeg");
                FileBody fileBody = new FileBody(message.getAttachImage(), contentType, "attach.png");
                builder.addPart("image", fileBody);
            }

            // game_id is sent only for positive ids; zero or negative leaves the field out.
            if(message.getGameId() > 0){
                builder.addTextBody("game_id", message.getGameId() + "");
            }

            httppost.setEntity(builder.build());
            // Header value is "Token " plus the token, so token abc gives "Token abc".
            httppost.addHeader("Authorization", "Token " + token);
            HttpResponse r = mHttpClient.execute(httppost);
            rs = EntityUtils.toString(r.getEntity());
        } catch (Exception ex) {
            ex.printStackTrace();
            rs = null;
        }

        return rs;
    }
}
