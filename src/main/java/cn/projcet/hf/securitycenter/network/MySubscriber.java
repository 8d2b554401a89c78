package cn.projcet.hf.securitycenter.network;

import android.content.Context;

/**
 * The security center's name for the component subscriber; all behaviour is the component one.
 */
public class MySubscriber<T> extends com.evterel.component.network.MySubscriber<T> {

    public MySubscriber(Context context, boolean showProgress, boolean cancelable, MySubscriberListener<T> listener) {
        super(context, showProgress, cancelable, listener);
    }
}
