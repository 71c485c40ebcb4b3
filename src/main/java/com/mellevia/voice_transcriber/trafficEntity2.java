/*
 * Holds a package the user already owns as five plain string properties: ID, type, due time,
 * status and residue. Each property has a getter and setter that store and return the value
 * without any parsing, conversion or validation.
 */
package com.mellevia.voice_transcriber;

/**
 * 用户已拥有的流量包
 */
public class trafficEntity2 {
    private String ID;
    private String type;
    private String dueTime;
    private String status;
    /**
     * Stored as text, so any arithmetic on the residue must parse it first.
     */
    private String residue;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDueTime() {
        return dueTime;
    }

    public void setDueTime(String dueTime) {
        this.dueTime = dueTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResidue() {
        return residue;
    }

    public void setResidue(String residue) {
        this.residue = residue;
    }
}
