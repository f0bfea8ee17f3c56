/*
 * Callback for event type strings; TouZiBaoEvent invokes it on the main thread.
 */
package cn.com.talbetec.touzibao.models.event;

public interface TouZiBaoListener {
    void onEvent(String type);
}
