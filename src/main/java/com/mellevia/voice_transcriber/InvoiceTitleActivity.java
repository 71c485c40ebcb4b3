/*
 * Lists the saved invoice titles and lets the user add, edit or delete them, saving the whole list
 * through FileUtils after each change. initDatas loads the list and passes the same ArrayList to
 * invoiceTitleAdapter, so changes made to mDatas appear once notifyDataSetChanged is called.
 * Adding opens InvoiceEditActivity with request code 133, and editing uses 132 with the row
 * position sent as "id". onActivityResult accepts result code 134 and either appends the entry or
 * replaces it in place. Each row's buttons carry their position in the view tag, which the
 * adapter's listener classes read back and pass to myOnClick, overridden here by anonymous
 * subclasses.
 */
package com.mellevia.voice_transcriber;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.mellevia.voice_transcriber.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class InvoiceTitleActivity extends AppCompatActivity {
    private Button addTitle;
    private ListView mListView;
    /**
     * Shared with the adapter, so each list index is also the row position shown on screen and the
     * id used for edits.
     */
    private ArrayList<InvoicesEntity> mDatas;
    private invoiceTitleAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            /*
             * 添加二级标题
             */
            actionBar.setCustomView(R.layout.second_actionbar);
            View customView = actionBar.getCustomView();

            //Change the TitleName
            TextView titName = customView.findViewById(R.id.secBar_title);
            titName.setText(R.string.invoice_info3);

            //backBtn
            ImageView backBtn = customView.findViewById(R.id.secBar_backBtn);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_right);
                }
            });
        }

        setContentView(R.layout.invoice_title_layout);
        initUI();
        initDatas();
        addTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InvoiceTitleActivity.this, InvoiceEditActivity.class);
                // Request code 133 marks an add, and onActivityResult appends the returned entry.
                startActivityForResult(intent, 133);
                overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
            }
        });
    }

    /**
     * Copies the row's fields under the extra names that InvoiceEditActivity.initDatas reads, and
     * sends the position as "id" so the result replaces the same index.
     */
    private invoiceTitleAdapter.MyClickListener1 myClickListener1 = new invoiceTitleAdapter.MyClickListener1() {
        @Override
        public void myOnClick(int position, View v) {
            InvoicesEntity item = mDatas.get(position);
            Intent intent = new Intent(InvoiceTitleActivity.this, InvoiceEditActivity.class);
            intent.putExtra("title", item.getTitle());
            intent.putExtra("taxNum", item.getTaxNum());
            intent.putExtra("bank", item.getBank());
            intent.putExtra("bankNum", item.getBankNum());
            intent.putExtra("address", item.getAddress());
            intent.putExtra("tel", item.getTel());
            intent.putExtra("id", position);
            intent.putExtra("defaultSetting", item.getDefaultSetting());
            startActivityForResult(intent, 132);
            overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
        }
    };

    private invoiceTitleAdapter.MyClickListener2 myClickListener2 = new invoiceTitleAdapter.MyClickListener2() {
        @Override
        public void myOnClick(final int position, View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(InvoiceTitleActivity.this);
            builder.setTitle("确定删除？").setMessage("点击确定删除该发票抬头信息")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // position was fixed when the row was clicked, and removing it shifts
                            // every later entry down by one. The shortened list is saved, then the
                            // shared list is redrawn.
                            mDatas.remove(position);
                            FileUtils.saveInvoiceTitle(mDatas, getBaseContext());
                            mAdapter.notifyDataSetChanged();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        }
    };

    public void initUI() {
        addTitle = findViewById(R.id.invoicesAdd_btn);
        mListView = findViewById(R.id.invoicesTitle_list);
    }

    public void initDatas() {
        // The adapter keeps this exact list object, so later add, set and remove calls on mDatas
        // change what it displays.
        mDatas = FileUtils.getInvoiceTitle(this);
        mAdapter = new invoiceTitleAdapter(this, mDatas, myClickListener1, myClickListener2);
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 133 && resultCode == 134) {
            InvoicesEntity invoicesEntity = new InvoicesEntity();
            invoicesEntity.setDefaultSetting(data.getBooleanExtra("defaultSetting", false));
            invoicesEntity.setTitle(data.getStringExtra("title"));
            invoicesEntity.setTaxNum(data.getStringExtra("taxNum"));
            invoicesEntity.setBank(data.getStringExtra("bank"));
            invoicesEntity.setBankNum(data.getStringExtra("bankNum"));
            invoicesEntity.setTel(data.getStringExtra("tel"));
            invoicesEntity.setAddress(data.getStringExtra("address"));

            // When the incoming entry is marked default, every stored entry is cleared first, so
            // the new entry ends up as the only default.
            if (invoicesEntity.getDefaultSetting()) {
                for (int i = 0; i < mDatas.size(); i++) {
                    InvoicesEntity entity = mDatas.get(i);
                    entity.setDefaultSetting(false);
                    // entity is the same object fetched above, so this set stores it back
                    // unchanged; the flag was already cleared on it.
                    mDatas.set(i, entity);
                }
            }
            // The list is saved after every change, so the stored order always matches the
            // displayed order.
            mDatas.add(invoicesEntity);
            mAdapter.notifyDataSetChanged();
            FileUtils.saveInvoiceTitle(mDatas, this);
        } else if (requestCode == 132 && resultCode == 134) {
            InvoicesEntity invoicesEntity = new InvoicesEntity();
            invoicesEntity.setDefaultSetting(data.getBooleanExtra("defaultSetting", false));
            invoicesEntity.setTitle(data.getStringExtra("title"));
            invoicesEntity.setTaxNum(data.getStringExtra("taxNum"));
            invoicesEntity.setBank(data.getStringExtra("bank"));
            invoicesEntity.setBankNum(data.getStringExtra("bankNum"));
            invoicesEntity.setTel(data.getStringExtra("tel"));
            invoicesEntity.setAddress(data.getStringExtra("address"));

            if (invoicesEntity.getDefaultSetting()) {
                for (int i = 0; i < mDatas.size(); i++) {
                    InvoicesEntity entity = mDatas.get(i);
                    entity.setDefaultSetting(false);
                    mDatas.set(i, entity);
                }
            }
            // id is the position sent when editing started and echoed back by InvoiceEditActivity,
            // defaulting to 0 if absent. The entry at that index is replaced by the new object,
            // which carries the incoming default flag.
            int id = data.getIntExtra("id", 0);
            mDatas.set(id, invoicesEntity);
            mAdapter.notifyDataSetChanged();
            FileUtils.saveInvoiceTitle(mDatas, this);
        }
    }

    /**
     * Shows one row per InvoicesEntity, with an edit button and a delete button that report their
     * row position to the listeners passed in.
     */
    public static class invoiceTitleAdapter extends BaseAdapter {
        private static final String TAG = "trafficMainAdapter";
        private Context mContext;
        private LayoutInflater mInflater;
        private List<InvoicesEntity> data;
        private MyClickListener1 myClickListener1;
        private MyClickListener2 myClickListener2;

        public invoiceTitleAdapter(Context context, List<InvoicesEntity> data,
         MyClickListener1 myClickListener1, MyClickListener2 myClickListener2) {
            this.mContext = context;
            this.data = data;
            mInflater = LayoutInflater.from(mContext);
            this.myClickListener1 = myClickListener1;
            this.myClickListener2 = myClickListener2;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position itself as the id, so the ids change whenever entries are removed
            // or inserted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            InvoicesEntity item = data.get(position);
            // New rows are inflated and given a ViewHolder in their tag. Recycled rows reuse the
            // holder, which saves repeated findViewById lookups.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.invoices_title_list, null);
                vh = new ViewHolder();
                vh.title = convertView.findViewById(R.id.invoiceTitleName);
                vh.btn1 = convertView.findViewById(R.id.invoiceTitleEdit);
                vh.btn2 = convertView.findViewById(R.id.invoiceTitleDel);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // The default entry gets a suffix marking it as the default invoice title and a darker
            // gray than the other rows.
            if (item.getDefaultSetting()) {
                vh.title.setText(item.getTitle()+"（默认发票抬头）");
                vh.title.setTextColor(Color.DKGRAY);
            } else {
                vh.title.setText(item.getTitle());
                vh.title.setTextColor(Color.GRAY);
            }
            // Listeners and tags are set on every bind because a recycled row view may last have
            // shown a different position.
            vh.btn1.setOnClickListener(myClickListener1);
            vh.btn1.setTag(position);
            vh.btn2.setOnClickListener(myClickListener2);
            vh.btn2.setTag(position);
            return convertView;
        }

        public class ViewHolder {
            public TextView title;
            public ImageView btn1;
            public ImageView btn2;
        }

        public static class MyClickListener1 implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // getView stores the position as an Integer tag, and this cast unboxes it back to
                // a primitive.
                int position = (int) v.getTag();
                myOnClick(position, v);
            }

            /**
             * Empty hook: each click lands here, and the activity's anonymous subclass overrides
             * it to act on the position.
             */
            public void myOnClick(int position, View v) {

            }
        }

        public static class MyClickListener2 implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // Reads the tag that getView set on the delete button and passes it on to the
                // overridable hook below.
                int position = (int) v.getTag();
                myOnClick(position, v);
            }

            public void myOnClick(int position, View v) {

            }
        }
    }
}
