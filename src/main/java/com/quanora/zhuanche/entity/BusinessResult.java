package com.quanora.zhuanche.entity;

import java.util.List;

/**
 * Special-car businesses a company offers.
 */
public class BusinessResult {

    public List<ZcBusiness> companyBusinessVos;
}
