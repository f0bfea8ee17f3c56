package cn.com.talbetec.touzibao.models.event;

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
     * Requires a non-null listener from setListener first; otherwise this throws
     * NullPointerException.
     */
    public void onEvent(String type){
        mTouZiBaoListener.onEvent(type);
    }

}
