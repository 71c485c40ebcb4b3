// Stand-in for the lljjcoder city picker library (not served by any package registry): only the members this app calls.
package com.lljjcoder.bean;

/** A picked province. */
public class ProvinceBean {
    private final String name;

    public ProvinceBean(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
