/*
 * Holds one invoice header record: title, tax number, email, address, phone, bank and bank account
 * as strings, plus a flag marking it as the default header. It is a plain Serializable bean with a
 * getter and setter per field and an all-fields constructor. The invoice menu scans a list of
 * these for a true flag before it opens the invoice form.
 */
package com.mellevia.voice_transcriber;

import java.io.Serializable;

public class InvoicesEntity implements Serializable {
    private String title;
    private String taxNum;
    private String email;
    private String Address;
    private String Tel;   //电话号码
    private String Bank;
    private String bankNum;
    /**
     * The invoice menu needs at least one saved entry with this set to true before it opens the
     * invoice form.
     */
    private boolean defaultSetting;  //是否是默认发票抬头

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTaxNum() {
        return taxNum;
    }

    public void setTaxNum(String taxNum) {
        this.taxNum = taxNum;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getTel() {
        return Tel;
    }

    public void setTel(String tel) {
        Tel = tel;
    }

    public String getBank() {
        return Bank;
    }

    public void setBank(String bank) {
        Bank = bank;
    }

    public String getBankNum() {
        return bankNum;
    }

    public void setBankNum(String bankNum) {
        this.bankNum = bankNum;
    }

    public boolean getDefaultSetting(){
        return defaultSetting;
    }

    public void setDefaultSetting(boolean b) {
        this.defaultSetting = b;
    }

    public InvoicesEntity() {}

    /**
     * Fills every field at once; the addr argument is stored in Address.
     */
    public InvoicesEntity(String title,String taxNum,String email,String addr,
                          String tel,String bank,String bankNum,boolean defaultSetting) {
        this.title = title;
        this.taxNum = taxNum;
        this.email = email;
        this.Address = addr;
        this.Tel = tel;
        this.Bank  = bank;
        this.bankNum = bankNum;
        this.defaultSetting = defaultSetting;
    }
}
