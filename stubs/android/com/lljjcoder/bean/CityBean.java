// Stand-in for the lljjcoder city picker library (not served by any package registry): only the members this app calls.
package com.lljjcoder.bean;

/** A picked city. */
public class CityBean {
    private final String name;

    public CityBean(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
