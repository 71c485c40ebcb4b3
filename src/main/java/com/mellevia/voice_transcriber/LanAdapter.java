/*
 * Adapts a list of strings to a ListView, with each string shown in the text cell of one list
 * item. Rows are inflated once and reused through a holder kept in the view tag. A tap on a row
 * passes its position to the listener given to setOnItemClickListener, which has to be set before
 * any row is tapped.
 */
package com.mellevia.voice_transcriber;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class LanAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    Context context;
    ArrayList<String> lanList;
    private OnItemClickListener onItemClickListener;//声明自定义的监听器

    public LanAdapter(Context context, ArrayList<String> list) {
        this.context        = context;
        this.lanList        = list;
        inflater            = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return lanList.size();
    }

    @Override
    public String getItem(int position) {
        return lanList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        Holder holder;
        if (view == null) {
            holder = new Holder();
            view = inflater.inflate(R.layout.list_func_item,null);
            holder.lan = (TextView) view.findViewById(R.id.cell_func_item);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        // The click listener is attached again on every call, because a recycled view may now
        // stand for a different position.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClickListener.onClick(position);
            }
        });
        holder.lan.setText(lanList.get(position));
        return view;
    }

    //ListView中每项的控件
    protected class Holder{
        TextView lan;
    }
    //创建自定义监听器的接口
    public interface OnItemClickListener {
        void onClick(int position);
    }


    //定义方法用于设置监听器
    public void setOnItemClickListener(OnItemClickListener listener) {
        // Replaces any earlier listener; only one listener is held at a time.
        onItemClickListener = listener;
    }
}
