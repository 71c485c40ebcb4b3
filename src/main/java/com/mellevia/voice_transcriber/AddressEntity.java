/*
 * Holds one mailing address as a serializable bean: region text, detailed address, contact name,
 * phone and a default-address flag, each with a plain getter and setter.
 */
package com.mellevia.voice_transcriber;

import java.io.Serializable;

/**
 * 邮寄地址
 */
public class AddressEntity implements Serializable {
    /**
     * Fixed serial version, so serialized instances stay readable while the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    private String address1;  //省/市/区
    private String address2;  //详细地址
    private String name;
    private String tel;
    /**
     * Primitive flag, so it reads false until setDefaultSetting(true) is called.
     */
    private boolean defaultSetting;  //是否是默认邮寄地址

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public boolean getDefaultSetting() {
        return defaultSetting;
    }

    public void setDefaultSetting(boolean defaultSetting) {
        this.defaultSetting = defaultSetting;
    }
}
