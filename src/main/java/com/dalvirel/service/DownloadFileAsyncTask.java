package com.dalvirel.service;

import android.content.Context;

import com.dalvirel.model.GameRequest;
import com.dalvirel.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads a game request's answer (the URL in getAnswer) to its local file. Returns the file's
 * path, or null on failure. The file gets its name only once complete, so a failed download leaves
 * no file behind that looks like an answer.
 */
public class DownloadFileAsyncTask extends RequestAsyncTask {

    Context mContext;
    GameRequest gameRequest;

    public DownloadFileAsyncTask(Context context, GameRequest _gameRequest, CallBack callBack) {
        super(callBack);
        mContext = context;
        gameRequest = _gameRequest;
    }

    @Override
    protected String doRequest() {
        HttpClient mHttpClient = new DefaultHttpClient();
        try {
            HttpResponse r = mHttpClient.execute(new HttpGet(gameRequest.getAnswer()));
            // Any status but 200 counts as failure and writes nothing.
            if (r.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            String path = ImageUtils.getCurrentImageLocation(mContext, gameRequest.getFileName());
            // The .part file sits next to the final path, so the rename stays in one directory.
            File part = new File(path + ".part");
            FileOutputStream out = new FileOutputStream(part);
            try {
                r.getEntity().writeTo(out);
            } finally {
                // Closed even when writeTo fails; the partial .part file stays, and the next
                // download for this path overwrites it.
                out.close();
            }
            // A failed rename returns null though the bytes are on disk under the .part name.
            return part.renameTo(new File(path)) ? path : null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
