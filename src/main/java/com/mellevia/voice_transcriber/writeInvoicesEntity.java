/*
 * Plain data holder for one orderable or invoiced row: string fields for id, price, buying time,
 * status and type, plus a selection flag. It has no logic, so values are returned exactly as set.
 * Every field starts as null, and the flag starts as false, until a setter is called.
 */
package com.mellevia.voice_transcriber;

/**
 * 可开票订单/开票记录
 */
public class writeInvoicesEntity {
    private String id;
    private String price;
    private String buyingTime;
    private String status;
    private String type;
    private boolean isChecked;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getBuyingTime() {
        return buyingTime;
    }

    public void setBuyingTime(String buyingTime) {
        this.buyingTime = buyingTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
