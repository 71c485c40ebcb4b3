/*
 * Feeds a ListView with one row per trafficEntity2, showing its id, type, due time, status and
 * remaining amount in the network_traffic2 layout. Rows are recycled. getView inflates a row and
 * caches its TextViews in a ViewHolder only when no old row is supplied, and otherwise rebinds the
 * cached views. The adapter holds the caller's list itself, so edits to it show once the list view
 * is told to refresh.
 */
package com.mellevia.voice_transcriber;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

//适配器
public class trafficMainAdapter extends BaseAdapter {
    /**
     * The caller's list, not a copy; getCount and getView read it directly.
     */
    private List<trafficEntity2> data;
    private Context mContext;
    private LayoutInflater mInflater;
    private static final String TAG = "trafficMainAdapter";
    //渲染器
    public trafficMainAdapter(Context mContext, List<trafficEntity2> data) {
        this.mContext = mContext;
        this.data = data;
        this.mInflater = LayoutInflater.from(mContext);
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

    /**
     * The position doubles as the id, so ids shift when items are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        //返回item的位置id
        return position;
    }

    /**
     * 重写BaseAdapter的getView方法
     * 1.如果ConvertView为空，就调用inflate方法，通过布局填充器来绑定布局到view对象上(inflate填充机)
     * 2.对于convertView为空的时候，通过listview对象调用setTag将holder的时候
     * 3.如果convertView不为空，表明前面有缓冲条目可以复用，就调用get的方式来反向得到创建好的holder,t避免再次调用inflate的操作
     * 4.通过holder引用的方式直接读写UI的对象
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        trafficEntity2 item = data.get(position);
        ViewHolder holder;
        // No old row to reuse, so inflate one and look up its views just once.
        if (convertView == null) {
            //填充布局 并得到布局和布局对象
            convertView = mInflater.inflate(R.layout.network_traffic2, null);
            holder = new ViewHolder();
            // 获得控件对象
            holder.id = (TextView) convertView.findViewById(R.id.traffic2_id);
            holder.type = (TextView) convertView.findViewById(R.id.traffic2_type);
            holder.dueTime = (TextView) convertView.findViewById(R.id.traffic2_dueTime);
            holder.status = (TextView) convertView.findViewById(R.id.traffic2_status);
            holder.residue = (TextView) convertView.findViewById(R.id.traffic2_residue);

            // 储存在对象里面
            convertView.setTag(holder);
        }else
        {
            //获得视图
            holder = (ViewHolder) convertView.getTag();
        }
        // 绑定文本，把数据和读写UI控件进行绑定。
        holder.id.setText(item.getID());
        // All five fields are rewritten on every call, so a recycled row never keeps the previous
        // item's text.
        holder.type.setText(item.getType());
        holder.dueTime.setText(item.getDueTime());
        holder.status.setText(item.getStatus());
        holder.residue.setText(item.getResidue());
        return convertView;
    }
    // 控件集合的类 （需要绑定的布局中的所有控件都在这里添加）
    public class ViewHolder {
        /**
         * Filled once per inflated row and reached again through the row's tag.
         */
        public TextView id;
        public TextView type;
        public TextView dueTime;
        public TextView status;
        public TextView residue;

        ViewHolder() {}
    }
}
