// Stand-in for the lljjcoder city picker library (not served by any package registry): only the members this app calls.
package com.lljjcoder.Interface;

import com.lljjcoder.bean.CityBean;
import com.lljjcoder.bean.DistrictBean;
import com.lljjcoder.bean.ProvinceBean;

/** Result of the city picker. */
public interface OnCityItemClickListener {
    /** The user picked the last level; district is null when districts are not shown. */
    void onSelected(ProvinceBean province, CityBean city, DistrictBean district);

    /** The user cancelled the picker. */
    void onCancel();
}
