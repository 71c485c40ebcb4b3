/*
 * Holds a package the user can buy or claim as five plain string properties: id, name, price, due
 * time and a buy value. Each property has a getter and setter that store and return the value
 * without any parsing or validation.
 */
package com.mellevia.voice_transcriber;

/**
 * 可购买/可领取的流量包
 */
public class trafficEntity {
    private String id;
    private String name;
    private String price;
    private String dueTime;
    /**
     * Kept as text like the other fields; nothing here interprets it.
     */
    private String buy;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDueTime() {
        return dueTime;
    }

    public void setDueTime(String dueTime) {
        this.dueTime = dueTime;
    }

    public String getBuy() {
        return buy;
    }

    public void setBuy(String buy) {
        this.buy = buy;
    }
}
