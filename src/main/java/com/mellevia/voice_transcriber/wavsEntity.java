/*
 * Plain holder for one local audio file as shown in a list. All four fields are strings, so date
 * and size arrive already formatted for display.
 */
package com.mellevia.voice_transcriber;

/**
 * 本地音频文件信息
 */
public class wavsEntity {
    private String name;
    private String date;
    private String size;
    private String path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
