package cn.com.talbetec.touzibao.models.event;

import android.os.Handler;
import android.os.Looper;

public class TouZiBaoEvent {
    private TouZiBaoListener mTouZiBaoListener = null;

    public TouZiBaoEvent(){

    }

    public void setListener(TouZiBaoListener l)
    {
        mTouZiBaoListener = l;
    }

    public TouZiBaoListener getTouZiBaoListener(){return mTouZiBaoListener;}

    /**
     * Requires a non-null listener from setListener first. The listener runs on the main thread,
     * since the listeners show toasts and the network tasks call this from their worker threads.
     */
    public void onEvent(final String type){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                mTouZiBaoListener.onEvent(type);
            }
        });
    }

}
