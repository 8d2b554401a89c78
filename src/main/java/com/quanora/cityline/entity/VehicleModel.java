package com.quanora.cityline.entity;

/**
 * 车型; modelPicture is a path under Config.IMG_SERVER.
 */
public class VehicleModel {

    public String modelPicture;
}
