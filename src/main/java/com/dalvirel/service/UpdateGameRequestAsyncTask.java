/*
 * Sends an HTTP PATCH that updates a game request's skipped and liked flags. When an answer file
 * location is set, the file is uploaded as a photo or a video. The constructor passes the callback
 * to RequestAsyncTask and keeps the GameRequest, token and URL. doRequest builds the multipart
 * body from the GameRequest, sends it with a token header, and returns the response body or null.
 */
package com.dalvirel.service;

import android.content.Context;

import com.dalvirel.model.GameRequest;
import com.dalvirel.util.ImageUtils;
import com.torrovo.utils.StringUtils;

import java.io.File;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class UpdateGameRequestAsyncTask extends RequestAsyncTask {

    String mUrl;
    Map<String, String> params;
    String token;
    GameRequest gameRequest;

    public UpdateGameRequestAsyncTask(Context mContext, String url, GameRequest _gameRequest, String _token, CallBack callBack) {
        super(callBack);
        gameRequest = _gameRequest;
        token = _token;
        mUrl = url;
    }

    @Override
    protected String doRequest() {
        // Each call creates its own HTTP/1.1 client rather than reusing one.
        HttpParams params = new BasicHttpParams();
        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

        HttpClient mHttpClient = new DefaultHttpClient(params);
        try {

            HttpPatch httpPatch = new HttpPatch(mUrl);

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // Both flags go as the text "true" or "false" from String.valueOf.
            builder.addTextBody("is_skipped", String.valueOf(gameRequest.isSkipped()));
            builder.addTextBody("is_liked", String.valueOf(gameRequest.isLiked()));
            // When StringUtils.isEmpty reports no location, no answer part is added and only the
            // two flags are sent.
            if(!StringUtils.isEmpty(gameRequest.getAttachFileLocation())){
                // A photo goes as image/jpeg named attach.png, and anything else as video/mp4
                // named answer.mp4. Both use the part name "answer", so the server reads one field
                // either way.
                if(ImageUtils.isPhoto(gameRequest.getAttachFileLocation())){
                    ContentType contentType = ContentType.create("image/jpeg");
                    FileBody fileBody = new FileBody(new File(gameRequest.getAttachFileLocation()), contentType, "attach.png");
                    builder.addPart("answer", fileBody);
                }else{
                    ContentType contentType = ContentType.create("video/mp4");
                    FileBody fileBody = new FileBody(new File(gameRequest.getAttachFileLocation()), contentType, "answer.mp4");
                    builder.addPart("answer", fileBody);
                }
            }

            httpPatch.setEntity(builder.build());
            // Sends the header as "Token " followed by the token.
            httpPatch.addHeader("Authorization", "Token " + token);
            HttpResponse r = mHttpClient.execute(httpPatch);
            // The body is returned straight from the try; any exception in building, sending or
            // reading falls to the catch, which returns null.
            return EntityUtils.toString(r.getEntity());
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
