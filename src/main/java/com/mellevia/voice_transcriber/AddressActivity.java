/*
 * Lists the saved mailing addresses loaded through FileUtils and lets the user add, edit or delete
 * them. Add and edit both open AddressEditActivity, with request codes 0x7b and 0x7a.
 * onActivityResult turns the returned extras into an AddressEntity and clears the default flag on
 * every other entry when the new one is default. It then updates mDatas and writes the whole list
 * back with FileUtils.saveAddress. mDatas is the same list the adapter reads, so each change is
 * followed by notifyDataSetChanged, and row buttons reach the activity through position tags set
 * in getView.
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

public class AddressActivity extends AppCompatActivity {

    private Button addTitle;
    private ListView mListView;
    private addressAdapter mAdapter;
    private ArrayList<AddressEntity> mDatas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.second_actionbar);
            View customView = actionBar.getCustomView();
            TextView title = customView.findViewById(R.id.secBar_title);
            title.setText(R.string.address_info1);
            ImageView backBtn = customView.findViewById(R.id.secBar_backBtn);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddressActivity.this.finish();
                    overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_right);
                }
            });
        }
        setContentView(R.layout.address_layout);
        initUI();
        // initUI must run first, because initDatas hands the adapter to mListView.
        initDatas();
        addTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddressActivity.this, AddressEditActivity.class);
                // No extras are sent, so AddressEditActivity starts with an empty form and its
                // result is appended as a new entry.
                startActivityForResult(intent, 0x7b);
                overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
            }
        });
    }

    public void initUI() {
        addTitle = (Button)findViewById(R.id.addressAdd_btn);
        mListView = (ListView) findViewById(R.id.address_list);
    }

    public void initDatas() {
        mDatas = FileUtils.getAddress(this);
        mAdapter = new addressAdapter(this, mDatas, myClickListener1, myClickListener2);
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches require result code 0x7c, which AddressEditActivity sets only on a valid
        // save. Leaving through its back button leaves the list untouched.
        if (requestCode == 0x7b && resultCode == 0x7c) {
            AddressEntity newItem = new AddressEntity();
            newItem.setAddress1(data.getStringExtra("address1"));
            newItem.setAddress2(data.getStringExtra("address2"));
            newItem.setName(data.getStringExtra("name"));
            newItem.setTel(data.getStringExtra("tel"));
            newItem.setDefaultSetting(data.getBooleanExtra("defaultSetting", false));
            // Only one entry may be default. When the returned one is, the flag is cleared on
            // every existing entry before the new one is appended.
            if (newItem.getDefaultSetting()) {
                for (int i = 0; i < mDatas.size(); i++){
                    AddressEntity tempItem = mDatas.get(i);
                    tempItem.setDefaultSetting(false);
                    mDatas.set(i, tempItem);
                }
            }
            mDatas.add(newItem);
            mAdapter.notifyDataSetChanged();
            // The file is rewritten with the full list after each change.
            FileUtils.saveAddress(mDatas, this);
        } else if (requestCode == 0x7a && resultCode == 0x7c) {
            AddressEntity newItem = new AddressEntity();
            newItem.setAddress1(data.getStringExtra("address1"));
            newItem.setAddress2(data.getStringExtra("address2"));
            newItem.setName(data.getStringExtra("name"));
            newItem.setTel(data.getStringExtra("tel"));
            newItem.setDefaultSetting(data.getBooleanExtra("defaultSetting", false));
            if (newItem.getDefaultSetting()) {
                for (int i = 0; i < mDatas.size(); i++){
                    AddressEntity tempItem = mDatas.get(i);
                    tempItem.setDefaultSetting(false);
                    mDatas.set(i, tempItem);
                }
            }
            // The edited entry replaces the item at the position sent back in the "id" extra.
            // Position 0 is used if the extra is missing.
            int id = data.getIntExtra("id", 0);
            mDatas.set(id, newItem);
            mAdapter.notifyDataSetChanged();
            FileUtils.saveAddress(mDatas, this);
        }
    }

    /**
     * Edit-button handler. It copies the tapped entry into extras, including its list position as
     * "id", and starts the editor with request code 0x7a.
     */
    private addressAdapter.MyClickListener1 myClickListener1 = new addressAdapter.MyClickListener1() {
        @Override
        public void myOnClick(int position, View v) {//position为ListView每个item的位置，v为该item里的某个View控件
            AddressEntity selectItem = mDatas.get(position);
            Intent intent = new Intent(AddressActivity.this, AddressEditActivity.class);
            intent.putExtra("address1", selectItem.getAddress1());
            intent.putExtra("address2", selectItem.getAddress2());
            intent.putExtra("name", selectItem.getName());
            intent.putExtra("tel", selectItem.getTel());
            intent.putExtra("id", position);
            intent.putExtra("defaultSetting", selectItem.getDefaultSetting());
            startActivityForResult(intent, 0x7a);
            overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
        }
    };

    /**
     * Delete-button handler. It asks for confirmation and removes the entry only when the positive
     * button is pressed.
     */
    private addressAdapter.MyClickListener2 myClickListener2 = new addressAdapter.MyClickListener2() {
        @Override
        public void myOnClick(int position, View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AddressActivity.this);
            builder.setTitle("确定删除？")
                    .setMessage("点击确定删除该邮寄地址信息")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // position is an int, so remove deletes by index; the file is then
                            // saved and the list redrawn.
                            mDatas.remove(position);
                            FileUtils.saveAddress(mDatas, getBaseContext());
                            mAdapter.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();

        }
    };

    /**
     * Adapter over the activity's own list, so changes made to mDatas show once
     * notifyDataSetChanged is called. Each row shows the two address parts joined, adds a marker
     * and a darker colour for the default entry, and holds edit and delete buttons.
     */
    public static class addressAdapter extends BaseAdapter{
        private static final String TAG = "addressAdapter";
        private Context mContext;
        private LayoutInflater mInflater;
        private MyClickListener1 myClickListener1;
        private MyClickListener2 myClickListener2;
        private ArrayList<AddressEntity> data;
        public addressAdapter(Context context, ArrayList<AddressEntity> data, MyClickListener1 listener1, MyClickListener2 listener2){
            this.mContext = context;
            this.data = data;
            this.mInflater = LayoutInflater.from(mContext);
            this.myClickListener1 = listener1;
            this.myClickListener2 = listener2;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            AddressEntity item = data.get(position);
            // Rows are inflated once and then recycled; the ViewHolder kept in the tag avoids
            // repeated findViewById calls.
            if (convertView == null){
                convertView = mInflater.inflate(R.layout.address_list, null);//使用自定义的address_list布局
                vh = new ViewHolder();
                vh.address = (TextView)convertView.findViewById(R.id.addressName);
                vh.btn1 = (ImageView)convertView.findViewById(R.id.address_edit);
                vh.btn2 = (ImageView)convertView.findViewById(R.id.address_del);
                convertView.setTag(vh);
            } else{
                vh = (ViewHolder)convertView.getTag();

            }
            // Both branches set text and colour, so a recycled row never keeps the default-entry
            // style of a former entry.
            if (item.getDefaultSetting()) {
                vh.address.setText(item.getAddress1() + item.getAddress2() + "（默认邮寄地址）");
                vh.address.setTextColor(Color.DKGRAY);
            } else {
                vh.address.setText(item.getAddress1() + item.getAddress2());
                vh.address.setTextColor(Color.GRAY);
            }
            //将点击事件的监听器传递到ListView每个item的布局
            vh.btn1.setOnClickListener(myClickListener1);
            // Listeners and tags are reset on every bind, so after a delete the remaining rows
            // carry their new positions.
            vh.btn1.setTag(position);//在这里将item的position传递到了布局之中
            vh.btn2.setOnClickListener(myClickListener2);
            vh.btn2.setTag(position);
            return convertView;
        }

        public class ViewHolder {//ViewHolder类
            public TextView address;
            public ImageView btn1;
            public ImageView btn2;
        }
        /**
         * Reads the row position from the view tag and passes it to myOnClick. That method does
         * nothing unless overridden, as the activity's anonymous subclass does.
         */
        public static class MyClickListener1 implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                int position = (Integer)v.getTag();//tag中存放的是item的position，需要强制转换
                myOnClick(position, v);
            }
            public void myOnClick(int position, View v) {}
        }

        /**
         * Same position lookup as MyClickListener1, used for the delete button.
         */
        public static class MyClickListener2 implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                int position = (Integer)v.getTag();//tag中存放的是item的position，需要强制转换
                myOnClick(position, v);
            }
            public void myOnClick(int position, View v) {}
        }
    }

}
