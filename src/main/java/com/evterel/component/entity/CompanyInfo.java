package com.evterel.component.entity;

/**
 * The operating company of the current service area. Stored as JSON in the preference
 * "SP_COMPANY_INFO"; id 0 means the area has no service.
 */
public class CompanyInfo {

    public long id;
    public String companyName;
    /**
     * Service phone of the company.
     */
    public String telephone;
    public String cityCode;
    public String adCode;
    public double lat;
    public double lon;
    public String city;
    public String area;
    public int modeType;
}
