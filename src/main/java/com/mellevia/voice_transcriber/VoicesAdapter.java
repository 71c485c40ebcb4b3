/*
 * Binds a list of VoicesEntity objects to RecyclerView rows inflated from voice_cell, showing each
 * entity's ID, its date with duration, and its type. Row click and long click go to an optional
 * OnItemClickListener. The row button goes to a shared MyClickListener, which reads the row
 * position back from the button's tag. IDs containing "xiaoyu" are reformatted before display, and
 * all others are shown as stored.
 */
package com.mellevia.voice_transcriber;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class VoicesAdapter extends RecyclerView.Adapter<VoicesAdapter.VoicesHolder> {
    private LayoutInflater mInflater;
    /**
     * Held by reference, so changes the owner makes to this list show only after a notify call on
     * this adapter.
     */
    private ArrayList<VoicesEntity> voice_datas;
    private MyClickListener myClickListener;
    private OnItemClickListener onItemClickListener;
    private Context context;
    public VoicesAdapter(Context context, ArrayList<VoicesEntity> data, MyClickListener myClickListener) {
        this.voice_datas = data;
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.myClickListener = myClickListener;
    }

    @Override
    public VoicesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = mInflater.inflate(R.layout.voice_cell, parent, false);
        return new VoicesHolder(itemView);
    }

    @Override
    public void onBindViewHolder(VoicesHolder holder, final int position) {
        // Row listeners are attached only if setOnItemClickListener ran before this bind; rows
        // already bound get none until they are bound again.
        if (onItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onItemClickListener.onClick(position);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onItemClickListener.onLongClick(position);
                    // Returning true consumes the long press, so the row's click listener does not
                    // also fire.
                    return true;
                }
            });
        }
        VoicesEntity voiceEntity = voice_datas.get(position);
        String id = voiceEntity.getID();
        if (id.contains("xiaoyu")) {
            // replace the separator and put colons into the time part after it
            id = id.replace("_xiaoyu_", "  ");
            // For "A_xiaoyu_123456" the replace gives "A  123456", and the first space is at index
            // 1.
            int index = id.indexOf(" ");
            StringBuilder idNew = new StringBuilder().append(id);
            // The later position is inserted first so the earlier offset stays valid: "A  123456"
            // becomes "A  1234:56", then "A  12:34:56". Insert throws if fewer than five
            // characters follow the first space.
            idNew.insert(6 + index, ":");
            idNew.insert(4 + index, ":");
            holder.voice_id.setText(idNew);
        }else {
            holder.voice_id.setText(id);
        }
        holder.voice_date.setText(voiceEntity.getDate()+"  "+voiceEntity.getDuration());
        holder.voice_type.setText(voiceEntity.getType());
        holder.voice_btn.setOnClickListener(myClickListener);
        // MyClickListener.onClick casts this tag back to Integer to recover the adapter position.
        holder.voice_btn.setTag(position);
    }

    @Override
    public int getItemCount(){ return voice_datas.size(); }

    public static abstract class MyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            myOnClick((Integer) v.getTag(), v);
        }
        public abstract void myOnClick(int position, View v);
    }

    public interface OnItemClickListener {
        void onClick(int pos);
        void onLongClick(int pos);
    }
    //对外的方法 用来给列表项设置点击和长按事件
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    //获取数据id
    public long getItemId(int position) {
        // IDs equal positions, so an ID does not follow its entity when the list changes.
        return position;
    }

    /**
     * Caches the four cell views, looked up once per inflated row.
     */
    class VoicesHolder extends RecyclerView.ViewHolder {
        TextView voice_id;
        Button voice_btn;
        TextView voice_type;
        TextView voice_date;
        VoicesHolder(View itemView) {
            super(itemView);
            voice_id = itemView.findViewById(R.id.cell_id);
            voice_type = itemView.findViewById(R.id.cell_type);
            voice_date = itemView.findViewById(R.id.cell_date);
            voice_btn = itemView.findViewById(R.id.cell_button);
        }
    }
}
