package cn.projcet.hf.securitycenter.network;

/**
 * The security center's name for the component listener (same single onNext method).
 */
public interface MySubscriberListener<T> extends com.evterel.component.network.MySubscriberListener<T> {
}
