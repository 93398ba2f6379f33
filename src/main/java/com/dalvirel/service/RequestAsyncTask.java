/*
 * Runs a subclass's doRequest on AsyncTask's background thread and hands the string result or the
 * thrown exception to a CallBack on the Handler's thread.
 */
package com.dalvirel.service;

import android.os.AsyncTask;
import android.os.Handler;

public abstract class RequestAsyncTask extends AsyncTask<Void, Void, Void> {

  String rs = null;
  Exception error = null;
  Handler mHandler;
  CallBack mCallBack;

  public RequestAsyncTask(CallBack callBack) {
    // The Handler binds to the constructing thread's looper, so building the task on the main
    // thread delivers the callback there.
    mHandler = new Handler();
    mCallBack = callBack;
  }

  abstract protected String doRequest();
  
  @Override
  protected Void doInBackground(Void... params) {
    try {
      // Any exception is caught and stored, so the callback fires whether or not doRequest
      // succeeds.
      rs = doRequest();
    } catch (Exception ex) {
      error = ex;
    }
    
    mHandler.post(new Runnable() {
      
      @Override
      public void run() {
        if(mCallBack != null) {
          mCallBack.onCallBack(rs, error);
        }
      }
    });
    return null;
  }

  public interface CallBack {
    public void onCallBack(String result, Exception exception);
  }
}
