/*
 * Drives the invoice screens end to end under Robolectric: a default invoice title and a default
 * mailing address are created, orders are ticked and an invoice is issued, and the invoice record
 * list is read back. Further tests cover failure toasts, the prompts for a missing default title
 * or address, and editing and deleting saved titles and addresses. Screens are reached with
 * `next`, which takes the activity a parent started, and `back` hands a finished child's result
 * back to that parent. Every click helper idles the main looper, so posted work has run before the
 * next assertion. Backend state is read through StandIns.backend() and local state through
 * FileUtils.
 */
package com.mellevia.voice_transcriber;

import static com.mellevia.voice_transcriber.SettingsJobsTest.dialog;
import static com.mellevia.voice_transcriber.SettingsJobsTest.toast;
import static com.mellevia.voice_transcriber.TestSupport.app;
import static com.mellevia.voice_transcriber.TestSupport.await;
import static com.mellevia.voice_transcriber.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mellevia.voice_transcriber.standins.BackendModel;
import com.mellevia.voice_transcriber.standins.ProxyGateway;
import com.mellevia.voice_transcriber.standins.StandIns;
import com.mellevia.voice_transcriber.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Invoices: titles and addresses, issuing an invoice for the ticked orders, the invoice records. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceJobsTest {

    /** Hands the finished child's result to the parent, as the framework does. */
    static void back(Activity parent, Activity child) {
        // A result is only handed over once the child has called finish(). Robolectric matches the
        // request by the intent passed here, so it must be the child's own launch intent.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static String text(View v, int id) {
        // Reads a TextView's text under any view, whether a list row or a whole window's decor
        // view.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static View row(Activity a, int list, int i) {
        ListView l = a.findViewById(list);
        // Rows appear only after the list's data has loaded, possibly off the main thread, so this
        // polls until at least i + 1 children exist.
        await("list row " + i, () -> l.getChildCount() > i);
        return l.getChildAt(i);
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    static void click(Activity a, int id) {
        // Idling the main looper runs whatever the click posted, such as dialogs or activity
        // starts, before the caller looks for them.
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void confirm(String title) {
        // dialog(title) finds the showing dialog with that title. The positive button is pressed
        // and the looper idled, so the dialog's action has run when this returns.
        dialog(title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks province, city and district in the picker's dialogs. */
    static void pick(int... items) {
        for (int i : items) {
            // The latest alert dialog is read again on each pass, so each index goes to the dialog
            // that the previous pick opened.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void invoiceForTheTickedOrderGoesToTheDefaultTitleAndAddress() throws Exception {
        String phone = "13900090011";
        MainActivity main = SettingsJobsTest.settings(phone);
        click(main, R.id.nav3_btn2);
        InvoiecesActivity invoices = next(main, InvoiecesActivity.class);

        click(invoices, R.id.invoices_btn3);
        InvoiceTitleActivity titles = next(invoices, InvoiceTitleActivity.class);
        click(titles, R.id.invoicesAdd_btn);
        InvoiceEditActivity title = next(titles, InvoiceEditActivity.class);
        // The values are matched by position to the five edit fields. The second one is the tax
        // number checked later through taxnum().
        String[] fields = {"某某科技有限公司", "91110000123456789X", "某银行", "6222000011112222", "01012345678"};
        int[] ids = {R.id.invoice_Edit1, R.id.invoice_Edit2, R.id.invoice_Edit3, R.id.invoice_Edit4, R.id.invoice_Edit5};
        for (int i = 0; i < ids.length; i++) type(title, ids[i], fields[i]);
        // Ticking the checkbox marks this title as the default, and only a default title is looked
        // up on the backend below.
        click(title, R.id.invoice_Edit_CheckBox);
        click(title, R.id.invoice_Edit_save);
        back(titles, title);
        // The upload finishes off the main thread, so the test waits for it before reading the tax
        // number.
        await("the default title upload", () -> StandIns.backend().defaultTitle(phone) != null);
        assertEquals("91110000123456789X", StandIns.backend().defaultTitle(phone).taxnum());

        click(invoices, R.id.invoices_btn4);
        AddressActivity addresses = next(invoices, AddressActivity.class);
        click(addresses, R.id.addressAdd_btn);
        AddressEditActivity address = next(addresses, AddressEditActivity.class);
        click(address, R.id.addressEdit_choice);
        // Picks the first province, the first city and the fourth district. The asserted address
        // is those three names followed by the street line typed next.
        pick(0, 0, 3);
        type(address, R.id.addressEdit_addr, "中关村大街1号");
        type(address, R.id.addressEdit_name, "张三");
        type(address, R.id.addressEdit_tel, "13900090011");
        // Makes this address the default, which is the one the backend reports and the send screen
        // shows.
        click(address, R.id.addressEditCheckBox);
        click(address, R.id.addressEdit_save);
        back(addresses, address);
        await("the default address upload", () -> StandIns.backend().defaultAddress(phone) != null);
        assertEquals("北京市北京市海淀区中关村大街1号", StandIns.backend().defaultAddress(phone).address());

        click(invoices, R.id.invoices_btn1);
        WriteInvoicesActivity write = next(invoices, WriteInvoicesActivity.class);
        // Fetching the second row first also waits for the order list to load.
        View second = row(write, R.id.write_invoice_listView, 1);
        // The check-all button ticks both orders, 30 + 120 = 150. Pressing it again clears them,
        // so ticking only the second row leaves 120.
        click(write, R.id.write_invoice_checkButton);   // all: 30 + 120
        assertEquals("¥150元", text(write.getWindow().getDecorView(), R.id.write_invoices_sumOfMoney));
        click(write, R.id.write_invoice_checkButton);
        second.findViewById(R.id.write_invoice_listCheckBtn).performClick();
        assertEquals("¥120元", text(write.getWindow().getDecorView(), R.id.write_invoices_sumOfMoney));
        // The next screen shows the ticked sum without the 元 suffix. It also shows the default
        // title, and the default address joined with its name and phone, separated by spaces.
        click(write, R.id.write_invoice__next);
        SendInvoicesActivity send = next(write, SendInvoicesActivity.class);
        View screen = send.getWindow().getDecorView();
        assertEquals("¥120", text(screen, R.id.send_money));
        assertEquals("某某科技有限公司", text(screen, R.id.send_title));
        assertEquals("北京市北京市海淀区中关村大街1号 张三 13900090011", text(screen, R.id.send_address));
        // Sending issues the invoice on the backend. Its first invoice must carry only the id of
        // the second order, the one left ticked.
        click(send, R.id.send_send);
        toast("开票成功");
        List<BackendModel.Order> orders = StandIns.backend().orders(phone);
        assertEquals(List.of(orders.get(1).id()), StandIns.backend().invoices(phone).get(0).orderIds());
        // Returning the send screen's result also finishes the order-ticking screen.
        back(write, send);
        assertTrue(write.isFinishing());

        click(invoices, R.id.invoices_btn2);
        InvoicesRecordActivity record = next(invoices, InvoicesRecordActivity.class);
        // The first record row shows the amount just issued.
        assertEquals("开票金额：¥120", text(row(record, R.id.invoice_record__listView, 0), R.id.invoice_record_price));
    }

    @Test
    public void failedRequestsCloseTheLoadingDialogAndSaySo() throws Exception {
        // Logs in first, then removes the routes for these hosts, so every request made below
        // fails at the network level.
        TestSupport.login("13900090019");
        for (String h : new String[] {"api.example", "transcriber.example", "transcriber-server.example", "backend.example"}) {
            ProxyGateway.unroute(h + ":8002");
        }
        try {
            // Each screen must show its own failure toast and leave its loading dialog dismissed.
            Robolectric.buildActivity(WriteInvoicesActivity.class).setup();
            toast("获取订单失败，请检查网络");
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            Robolectric.buildActivity(InvoicesRecordActivity.class).setup();
            toast("获取开票记录失败，请检查网络");
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // Only the failure path of sending is checked, so the send screen is built directly
            // rather than from the ticking screen.
            click(Robolectric.buildActivity(SendInvoicesActivity.class).setup().get(), R.id.send_send);
            toast("开票失败，请检查网络");
            InvoiceEditActivity title = Robolectric.buildActivity(InvoiceEditActivity.class).setup().get();
            for (int id : new int[] {R.id.invoice_Edit1, R.id.invoice_Edit2, R.id.invoice_Edit3, R.id.invoice_Edit4, R.id.invoice_Edit5}) {
                type(title, id, "1");
            }
            // Ticking the default box makes saving try the default-title upload, which must fail
            // with its own toast.
            click(title, R.id.invoice_Edit_CheckBox);
            click(title, R.id.invoice_Edit_save);
            toast("设置默认发票抬头失败，请检查网络");
        } finally {
            // Restores the removed routes even when an assertion above fails, so later tests still
            // reach the backend.
            StandIns.ensureStarted();
        }
    }

    @Test
    public void issuingAsksForADefaultTitleThenForADefaultAddress() {
        // With no saved titles, issuing asks for a default title first, and confirming opens the
        // title list.
        InvoiecesActivity invoices = Robolectric.buildActivity(InvoiecesActivity.class).setup().get();
        click(invoices, R.id.invoices_btn1);
        confirm("请先设置默认发票抬头");
        next(invoices, InvoiceTitleActivity.class);

        // The constructor's last argument is the default flag, which is false here.
        ArrayList<InvoicesEntity> titles = new ArrayList<>(List.of(new InvoicesEntity("甲", "1", "", "", "", "", "", false)));
        FileUtils.saveInvoiceTitle(titles, app());
        click(invoices, R.id.invoices_btn1);
        confirm("请先设置默认发票抬头");   // a title that is not the default does not count
        // Once the saved title is the default, the check moves on to the address. None is saved,
        // so the address prompt appears and opens the address list.
        titles.get(0).setDefaultSetting(true);
        FileUtils.saveInvoiceTitle(titles, app());
        click(invoices, R.id.invoices_btn1);
        confirm("请先设置默认邮寄地址");
        next(invoices, AddressActivity.class);
    }

    @Test
    public void editingKeepsTheRowAndMovesTheDefaultAndDeletingSaves() {
        // Two titles are saved, with only the first as the default. The edit below targets the
        // second row.
        FileUtils.saveInvoiceTitle(new ArrayList<>(List.of(new InvoicesEntity("甲", "T1", "", "", "1", "B1", "N1", true),
                new InvoicesEntity("乙", "T2", "", "", "2", "B2", "N2", false))), app());
        InvoiceTitleActivity titles = Robolectric.buildActivity(InvoiceTitleActivity.class).setup().get();
        row(titles, R.id.invoicesTitle_list, 1).findViewById(R.id.invoiceTitleEdit).performClick();
        InvoiceEditActivity title = next(titles, InvoiceEditActivity.class);
        // Only the title text changes. Ticking default on row 1 must clear the flag on row 0.
        type(title, R.id.invoice_Edit1, "乙2");
        click(title, R.id.invoice_Edit_CheckBox);
        click(title, R.id.invoice_Edit_save);
        back(titles, title);
        List<InvoicesEntity> saved = FileUtils.getInvoiceTitle(app());
        // The edited entry stays at index 1 rather than being appended, and keeps its tax number.
        assertEquals("乙2", saved.get(1).getTitle());
        assertEquals("T2", saved.get(1).getTaxNum());
        assertTrue(saved.get(1).getDefaultSetting());
        assertFalse(saved.get(0).getDefaultSetting());
        row(titles, R.id.invoicesTitle_list, 0).findViewById(R.id.invoiceTitleDel).performClick();
        // Deleting row 0 saves the list as soon as it is confirmed, leaving only the edited title.
        confirm("确定删除？");
        assertEquals(List.of("乙2"), FileUtils.getInvoiceTitle(app()).stream().map(InvoicesEntity::getTitle).toList());

        ArrayList<AddressEntity> list = new ArrayList<>();
        for (String s : new String[] {"上海市上海市黄浦区", "浙江省杭州市西湖区"}) {
            AddressEntity a = new AddressEntity();
            a.setAddress1(s);
            a.setAddress2("1号");
            a.setName("李四");
            a.setTel("13900090013");
            // list.isEmpty() is true only on the first pass, so only the first address starts as
            // the default.
            a.setDefaultSetting(list.isEmpty());
            list.add(a);
        }
        FileUtils.saveAddress(list, app());
        AddressActivity addresses = Robolectric.buildActivity(AddressActivity.class).setup().get();
        row(addresses, R.id.address_list, 1).findViewById(R.id.address_edit).performClick();
        AddressEditActivity address = next(addresses, AddressEditActivity.class);
        // Only the street line changes. The region in address1 must be kept, and the default moves
        // to this row.
        type(address, R.id.addressEdit_addr, "2号");
        click(address, R.id.addressEditCheckBox);
        click(address, R.id.addressEdit_save);
        back(addresses, address);
        List<AddressEntity> kept = FileUtils.getAddress(app());
        assertEquals("浙江省杭州市西湖区2号", kept.get(1).getAddress1() + kept.get(1).getAddress2());
        assertTrue(kept.get(1).getDefaultSetting());
        assertFalse(kept.get(0).getDefaultSetting());
        row(addresses, R.id.address_list, 0).findViewById(R.id.address_del).performClick();
        // Deleting the first row after confirmation leaves only the edited address in storage.
        confirm("确定删除？");
        assertEquals(List.of("浙江省杭州市西湖区"), FileUtils.getAddress(app()).stream().map(AddressEntity::getAddress1).toList());
    }
}
