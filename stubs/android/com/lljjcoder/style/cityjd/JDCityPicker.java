// Stand-in for the lljjcoder city picker library (not served by any package registry): only the members this app calls.
package com.lljjcoder.style.cityjd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.lljjcoder.Interface.OnCityItemClickListener;
import com.lljjcoder.bean.CityBean;
import com.lljjcoder.bean.DistrictBean;
import com.lljjcoder.bean.ProvinceBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picks province, city and district in successive list dialogs,
 * from the bundled cities.json.
 */
public class JDCityPicker {
    private static final String TAG = "JDCityPicker";
    private static final String DATA = "/com/lljjcoder/cities.json";

    private Context context;
    private JDCityConfig config;
    private OnCityItemClickListener listener;

    public void init(Context context) {
        this.context = context;
    }

    public void setConfig(JDCityConfig config) {
        this.config = config;
    }

    public void setOnCityItemClickListener(OnCityItemClickListener listener) {
        this.listener = listener;
    }

    /** Shows the province list; init() must have been called. */
    public void showCityPicker() {
        if (context == null) {
            throw new IllegalStateException("init() must be called before showCityPicker()");
        }
        final JSONArray provinces = loadProvinces();
        if (provinces == null) {
            return;
        }
        showStep("选择省份", provinces, new Step() {
            @Override
            public void picked(JSONObject province) {
                showCities(new ProvinceBean(province.optString("name")),
                        province.optJSONArray("cities"));
            }
        });
    }

    private void showCities(final ProvinceBean province, JSONArray cities) {
        showStep(province.getName() + " - 选择城市", cities, new Step() {
            @Override
            public void picked(JSONObject city) {
                CityBean cityBean = new CityBean(city.optString("name"));
                JSONArray districts = city.optJSONArray("districts");
                if (!showDistricts() || districts == null || districts.length() == 0) {
                    selected(province, cityBean, null);
                } else {
                    showDistricts(province, cityBean, districts);
                }
            }
        });
    }

    private void showDistricts(final ProvinceBean province, final CityBean city, JSONArray districts) {
        showStep(province.getName() + " " + city.getName() + " - 选择区县", districts, new Step() {
            @Override
            public void picked(JSONObject district) {
                selected(province, city, new DistrictBean(district.optString("name")));
            }
        });
    }

    private boolean showDistricts() {
        return config == null || config.getShowType() != JDCityConfig.ShowType.PRO_CITY;
    }

    private void selected(ProvinceBean province, CityBean city, DistrictBean district) {
        if (listener != null) {
            listener.onSelected(province, city, district);
        }
    }

    private void cancelled() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    // One picked entry of a list.
    private interface Step {
        void picked(JSONObject item);
    }

    // Shows one level as a list dialog; cancel button or back reports onCancel.
    private void showStep(String title, final JSONArray items, final Step step) {
        int count = items == null ? 0 : items.length();
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            JSONObject item = items.optJSONObject(i);
            names[i] = item == null ? "" : item.optString("name");
        }
        // Here each level is its own AlertDialog list, whereas the library's picker shows all
        // levels in one popup with a tab per level. Picking an item closes the dialog and opens
        // the next level, and closing a dialog this way does not call the cancel listener.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JSONObject item = items.optJSONObject(which);
                        if (item != null) {
                            step.picked(item);
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelled();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelled();
                    }
                })
                .show();
    }

    // Reads the province list from the bundled data file; null if unreadable.
    private JSONArray loadProvinces() {
        InputStream in = getClass().getResourceAsStream(DATA);
        if (in == null) {
            Log.e(TAG, "city data not found: " + DATA);
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            return new JSONArray(new String(bytes.toByteArray(), "UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, "cannot read city data", e);
        } catch (JSONException e) {
            Log.e(TAG, "bad city data", e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        return null;
    }
}
