/*
 * Thread base holding a Context and a ProgressDialogHandler, exposed through getters, for work
 * that reports progress by posting messages to that handler.
 */
package bme.activity.dialogs;

import android.content.Context;

public class ProgressThread extends Thread{

    Context mContext;
    ProgressDialogHandler mHandler;
    public ProgressThread(Context context, ProgressDialogHandler handler){
        super();
        mContext = context;
        mHandler = handler;
    }

    public Context getContext(){
        return mContext;
    }

    public ProgressDialogHandler getHandler(){
        return mHandler;
    }

    @Override
    public void run(){
    }
}
