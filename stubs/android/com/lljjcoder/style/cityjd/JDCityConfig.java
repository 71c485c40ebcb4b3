// Stand-in for the lljjcoder city picker library (not served by any package registry): only the members this app calls.
package com.lljjcoder.style.cityjd;

/** Options of JDCityPicker. */
public class JDCityConfig {

    /** Levels shown: province + city, or province + city + district. */
    public enum ShowType {
        PRO_CITY,
        PRO_CITY_DIS
    }

    private ShowType showType = ShowType.PRO_CITY_DIS;

    private JDCityConfig() {
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    ShowType getShowType() {
        return showType;
    }

    /** Builds a config with the defaults (all three levels). */
    public static class Builder {
        public Builder() {
        }

        public JDCityConfig build() {
            return new JDCityConfig();
        }
    }
}
