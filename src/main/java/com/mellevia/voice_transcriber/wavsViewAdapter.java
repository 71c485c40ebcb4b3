/*
 * Feeds wavsEntity items to a list view, inflating wav_cell rows and reusing them through a
 * ViewHolder kept in each row's tag.
 */
package com.mellevia.voice_transcriber;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 本地音频文件列表的适配器，显示文件名、修改日期和大小
 */
public class wavsViewAdapter extends BaseAdapter {
    private List<wavsEntity> data;
    private LayoutInflater mInflater;

    public wavsViewAdapter(Context context, List<wavsEntity> data) {
        // The list is kept by reference, so changes to it appear after notifyDataSetChanged.
        this.data = data;
        this.mInflater = LayoutInflater.from(context);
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
        // The position doubles as the ID, so IDs are not stable when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        wavsEntity item = data.get(position);
        ViewHolder holder;
        // A new row is inflated and its three TextViews are looked up once. Recycled rows reuse
        // the holder from the tag and skip findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.wav_cell, parent, false);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.wav_cell_name);
            holder.date = convertView.findViewById(R.id.wav_cell_date);
            holder.size = convertView.findViewById(R.id.wav_cell_size);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every field is reset on each call, since a recycled row still shows the previous item's
        // text.
        holder.name.setText(item.getName());
        holder.date.setText(item.getDate());
        holder.size.setText(item.getSize());
        return convertView;
    }

    static class ViewHolder {
        TextView name;
        TextView date;
        TextView size;
    }
}
