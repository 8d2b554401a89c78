package cn.projcet.hf.securitycenter.rxmvp;

/**
 * The security center's name for the component subscription holder.
 */
public class RxManager extends com.evterel.component.rxmvp.RxManager {
}
