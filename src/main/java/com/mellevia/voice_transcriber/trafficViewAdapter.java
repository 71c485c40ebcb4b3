/*
 * Feeds a ListView with one row per trafficEntity, showing name, price, due time and a buy button
 * from the network_traffic layout, with a cached ViewHolder for recycled rows. Each buy button is
 * tagged with its row position. The MyClickListener given at construction turns a click back into
 * that position for the caller's myOnClick. A row whose button text is "已领取" gets a grey,
 * non-clickable button, and every other row gets the listener.
 */
package com.mellevia.voice_transcriber;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

/**
 * 流量购买页面的适配器，设置流量的价格、可使用时长等信息
 */
public class trafficViewAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<trafficEntity> data;
    /**
     * One listener shared by every row's button; rows are told apart only by the tag set in
     * getView.
     */
    private MyClickListener mListener;
    private Context mContext;
    private static final String TAG = "trafficViewAdapter";
    //渲染器
    public trafficViewAdapter(Context mContext, List<trafficEntity> data, MyClickListener listener) {
        this.mContext = mContext;
        this.data = data;
        this.mInflater = LayoutInflater.from(mContext);
        this.mListener = listener;
    }
    /**
     * getCount() 一共有多少行需要添加，返回的是listview中item的条数
     */
    @Override
    public int getCount() {
        //返回列表适配器的长度
        Log.i(TAG, "getCount");
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        //返回对应位置上的数据项
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * 重写BaseAdapter的getView方法
     * 1.如果canverView为空，就调用inflate方法，通过布局填充器来绑定布局到view对象上(inflate填充机)
     * 2.对于convertView为空的时候，通过listview对象调用setTag将holder的时候
     * 3.如果convertView不为空，表明前面有缓冲条目可以复用，就调用get的方式来反向得到创建好的holder，避免再次调用inflate的操作
     * 4.通过holder引用的方式直接读写UI的对象
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        trafficEntity item = data.get(position);
        ViewHolder holder;
        // No old row to reuse, so inflate one and look up its views just once.
        if (convertView == null) {
            //填充布局 并得到布局和布局对象
            convertView = mInflater.inflate(R.layout.network_traffic, null);
            holder = new ViewHolder();
            // 获得控件对象
            holder.name = (TextView) convertView.findViewById(R.id.traffic_name);
            holder.price = (TextView) convertView.findViewById(R.id.traffic_price);
            holder.buy = (Button) convertView.findViewById(R.id.buy);
            holder.dueTime = (TextView) convertView.findViewById(R.id.traffic_dueTime);
            // 储存在对象里面
            convertView.setTag(holder);
        }else
        {
            //获得视图
            holder = (ViewHolder) convertView.getTag();
        }
        // 绑定文本，把数据和读写UI控件进行绑定。
        holder.name.setText(item.getName());
        holder.price.setText(item.getPrice());
        holder.dueTime.setText(item.getDueTime());
        // getBuy must not return null, because equals is called on it.
        if (item.getBuy().equals("已领取")) {
            holder.buy.setClickable(false);
            holder.buy.setBackgroundColor(Color.GRAY);
        } else {
            holder.buy.setClickable(true);
            holder.buy.setOnClickListener(mListener);
        }
        holder.buy.setText(item.getBuy());
        //用tag记录position，供点击回调使用
        holder.buy.setTag(position);

        return convertView;
    }

    // 控件集合的类 （需要绑定的布局中的所有控件都在这里添加）
    public class ViewHolder {
        public TextView name;
        public TextView price;
        public Button buy;
        public TextView dueTime;

        ViewHolder() {}
    }


    //创建一个抽象类
    public static abstract class MyClickListener implements View.OnClickListener{
        /**
         * Expects the clicked view's tag to be an Integer; getView sets one on every buy button.
         */
        @Override
        public void onClick(View v) {
            myOnClick((Integer) v.getTag(),v);
        }
        /**
         * Receives the row position read from the tag, plus the clicked view.
         */
        public abstract void myOnClick(int position,View v);
    }

}
