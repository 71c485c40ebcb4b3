package com.mellevia.voice_transcriber;

import static com.mellevia.voice_transcriber.TestSupport.await;
import static com.mellevia.voice_transcriber.TestSupport.login;
import static com.mellevia.voice_transcriber.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mellevia.voice_transcriber.request.RecordingRequests;
import com.mellevia.voice_transcriber.standins.BackendModel;
import com.mellevia.voice_transcriber.standins.BackendStandIn;
import com.mellevia.voice_transcriber.standins.ProxyGateway;
import com.mellevia.voice_transcriber.standins.StandIns;
import com.mellevia.voice_transcriber.utils.MemUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The traffic tab, claiming a free package, buying one (unpaid); and the surplus check. */
@RunWith(RobolectricTestRunner.class)
public class TrafficTest {

    @Test
    public void trafficTabShowsPackagesAndRefreshes() throws Exception {
        String cookie = login("13800000101");
        post(cookie, "/api/getfree", "{\"packageid\":\"11\"}");
        paid("13800000101", new BackendModel.Package(1, "基础转写流量包", 100000, 1, 30));
        MainActivity main = trafficTab("13800000101");
        ListView list = main.findViewById(R.id.nav2_listView);
        await("two packages", () -> list.getAdapter().getCount() == 3);
        assertEquals("流量", MainActivity.bar_title.getText().toString());
        assertEquals("120000", text(main, R.id.totalTraffic));
        View free = item(list, 0), bought = item(list, 1);
        assertEquals("赠送", text(free, R.id.traffic2_type));
        assertEquals("流量包ID:4001 付费 使用中 已用流量:0/100000", text(bought, R.id.traffic2_id) + " "
                + text(bought, R.id.traffic2_type) + " " + text(bought, R.id.traffic2_status) + " " + text(bought, R.id.traffic2_residue));
        assertTrue(text(bought, R.id.traffic2_dueTime).startsWith("到期时间:" + LocalDate.now().plusMonths(1)));
        View marker = main.findViewById(R.id.get_free_img);
        await("free marker", () -> marker.getVisibility() == View.VISIBLE);

        post(cookie, "/api/getfree", "{\"packageid\":\"12\"}");
        ((SwipeRefreshLayout.OnRefreshListener) nav2(main)).onRefresh();
        await("third package", () -> list.getAdapter().getCount() == 4 && marker.getVisibility() == View.INVISIBLE);
        assertEquals("125000", text(main, R.id.totalTraffic));
    }

    @Test
    public void trafficTabErrorToasts() throws Exception {
        login("13800000102");
        MainActivity main = trafficTab("13800000102");
        await("no package toast", () -> "无流量包信息".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("--", text(main, R.id.totalTraffic));
        ProxyGateway.unroute("api.voicehost.example:8002");
        try {
            ((SwipeRefreshLayout.OnRefreshListener) nav2(main)).onRefresh();
            await("error toast", () -> "获取流量包信息失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
            ProxyGateway.unroute("service.example:8002");
            for (Class<? extends Activity> screen : List.of(NetworkFreeTrafficActivity.class, NetworkTrafficActivity.class)) {
                ShadowToast.reset();
                main.findViewById(screen == NetworkTrafficActivity.class ? R.id.traffic_get : R.id.traffic_free).performClick();
                next(main, screen);
                await("error toast", () -> "获取流量包信息失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
            }
        } finally {
            StandIns.ensureStarted();
        }
    }

    @Test
    public void claimFreePackage() throws Exception {
        login("13800000103");
        MainActivity main = trafficTab("13800000103");
        main.findViewById(R.id.traffic_free).performClick();
        Intent opened = shadowOf(main).peekNextStartedActivity();
        NetworkFreeTrafficActivity free = next(main, NetworkFreeTrafficActivity.class);
        main.findViewById(R.id.traffic_free).performClick();
        NetworkFreeTrafficActivity second = next(main, NetworkFreeTrafficActivity.class);
        ListView rows = free.findViewById(R.id.network_traffic);
        ListView rows2 = second.findViewById(R.id.network_traffic);
        await("free packages", () -> rows.getChildCount() == 2 && rows2.getChildCount() == 2);
        assertEquals("新用户免费流量包 使用时间:1个月（20000字符） 0元 领取", row(rows.getChildAt(0)));

        rows.getChildAt(0).findViewById(R.id.buy).performClick();
        await("claimed", () -> free.isFinishing());
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast());
        shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
        ListView list = main.findViewById(R.id.nav2_listView);
        await("claimed package on the tab", () -> list.getAdapter().getCount() == 2);
        assertEquals("赠送", text(item(list, 0), R.id.traffic2_type));
        assertEquals("20000", text(main, R.id.totalTraffic));

        rows2.getChildAt(0).findViewById(R.id.buy).performClick();
        await("already claimed", () -> "您已领取过该流量包".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(second.isFinishing());
        rows2.getChildAt(1).findViewById(R.id.buy).performClick();
        await("second claimed", () -> second.isFinishing());
        main.findViewById(R.id.traffic_free).performClick();
        next(main, NetworkFreeTrafficActivity.class);
        await("none left", () -> "当前无可领取流量包".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void buyPackageStaysUnpaid() throws Exception {
        String phone = "13800000104";
        login(phone);
        MainActivity main = trafficTab(phone);
        main.findViewById(R.id.traffic_get).performClick();
        NetworkTrafficActivity shop = next(main, NetworkTrafficActivity.class);
        ListView rows = shop.findViewById(R.id.network_traffic);
        await("packages for sale", () -> rows.getChildCount() == 3);
        assertEquals("标准转写流量包 使用时间:3个月（500000字符） 120元 购买", row(rows.getChildAt(1)));

        rows.getChildAt(1).findViewById(R.id.buy).performClick();
        PayActivity pay = next(shop, PayActivity.class);
        assertEquals("标准转写流量包 120元", text(pay, R.id.pay_name) + " " + text(pay, R.id.pay_price));
        pay.findViewById(R.id.pay_btn).performClick();
        await("not paid", () -> "未安装微信，无法支付".equals(ShadowToast.getTextOfLatestToast()));
        List<BackendModel.Order> orders = StandIns.backend().orders(phone);
        BackendModel.Order order = orders.get(orders.size() - 1);
        assertEquals("标准转写流量包 120 false", order.packageName() + " " + order.price() + " " + order.paid());
        assertEquals(3, orders.size());

        ShadowToast.reset();
        ((SwipeRefreshLayout.OnRefreshListener) nav2(main)).onRefresh();
        await("still no package", () -> "无流量包信息".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void surplusAnswers() throws Throwable {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String cookie = login("13800000105");
        post(cookie, "/api/getfree", "{\"packageid\":\"12\"}");
        assertEquals("sufficient 5000.0", surplus(activity));
        post(cookie, "/api/transcription", "{\"src\":\"zh\",\"tgt\":\"en\",\"text\":\"" + "字".repeat(5000) + "\"}");
        assertEquals("insufficient", surplus(activity));
        login("13800000106");
        assertEquals("insufficient", surplus(activity));
        ProxyGateway.unroute("api.voicehost.example:8002");
        try {
            assertEquals("error", surplus(activity));
        } finally {
            StandIns.ensureStarted();
        }
        TestSupport.answering("api.voicehost.example:8002", "{}", () -> assertEquals("error", surplus(activity)));
        MemUtil.writeInfoBySharedPreference("cookie", "", TestSupport.app().getSharedPreferences("user_info_sf", 0));   // logged out: refused
        assertEquals("error", surplus(activity));
    }

    /** The answers getSurplus gives, once all have come (and a moment for a second one). */
    private static String surplus(Activity activity) throws InterruptedException {
        List<String> answers = new ArrayList<>();
        RecordingRequests.getSurplus(activity, new RecordingRequests.GetSurplusCallback() {
            public void surplusSufficient(float surplus) { answers.add("sufficient " + surplus); }
            public void surplusInsufficient() { answers.add("insufficient"); }
            public void querySurplusError() { answers.add("error"); }
        });
        await("surplus", () -> !answers.isEmpty());
        Thread.sleep(100);
        await("second answer", () -> true);
        return String.join(",", answers);
    }

    /** The main screen as the login leaves it, switched to the traffic tab. */
    private static MainActivity trafficTab(String phone) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(TestSupport.app(), MainActivity.class).putExtra("phone", phone)).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_2);
        await("traffic tab", () -> main.findViewById(R.id.nav2_listView) != null);
        return main;
    }

    private static Fragment nav2(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static String text(Object parent, int id) {
        View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static View item(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private static String row(View row) {
        return text(row, R.id.traffic_name) + " " + text(row, R.id.traffic_dueTime) + " "
                + text(row, R.id.traffic_price) + " " + text(row, R.id.buy);
    }

    private static void post(String cookie, String path, String json) throws Exception {
        Request request = new Request.Builder().url(com.mellevia.voice_transcriber.request.RequestConstants.BASE_URL + path)
                .header("Cookie", cookie).post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        try (Response r = new OkHttpClient().newCall(request).execute()) {
            assertTrue(r.body().string().contains("SUCCESS"));
        }
    }

    /** A bought package for the user, as if its payment had gone through: the stand-in never pays. */
    @SuppressWarnings("unchecked")
    private static void paid(String phone, BackendModel.Package p) throws Exception {
        BackendStandIn backend = StandIns.backend();
        Field users = BackendStandIn.class.getDeclaredField("users");
        users.setAccessible(true);
        Object user = ((Map<String, ?>) users.get(backend)).get(phone);
        Field packages = user.getClass().getDeclaredField("packages");
        packages.setAccessible(true);
        Constructor<?> c = Class.forName(BackendModel.class.getName() + "$UserPackage")
                .getDeclaredConstructor(int.class, BackendModel.Package.class, LocalDateTime.class);
        c.setAccessible(true);
        synchronized (backend) {
            ((List<Object>) packages.get(user)).add(c.newInstance(4001, p, LocalDateTime.now()));
        }
    }
}
