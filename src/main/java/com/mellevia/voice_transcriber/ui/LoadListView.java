/*
 * A ListView that adds a footer view and listens to its own scrolling. It calls a registered
 * OnLoadListener when the last row comes into view. Each constructor attaches the footer before
 * registering as scroll listener, so the footer is counted in totalItemCount from the first
 * onScroll. setLoadComplete hides the footer. LOADSTATE is only ever set to true, so onLoading
 * fires once per list instance.
 */
package com.mellevia.voice_transcriber.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.mellevia.voice_transcriber.R;

public class LoadListView extends ListView implements AbsListView.OnScrollListener{
    private View mFootView;
    private int mFootViewWidth;
    private boolean LOADSTATE = false;

   private OnLoadListener onLoadListener;

    public LoadListView(Context context) {
        super(context);
        InitFootView(context);
        this.setOnScrollListener(this);
    }

    public LoadListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        InitFootView(context);
        this.setOnScrollListener(this);
    }

    public LoadListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        InitFootView(context);
        this.setOnScrollListener(this);
    }

    private void InitFootView(Context context){
        mFootView = View.inflate(context, R.layout.foot_load_item, null);
        // measure(0,0) passes UNSPECIFIED specs for both axes, so the footer reports its natural
        // width before any layout pass.
        mFootView.measure(0,0);
        mFootViewWidth = mFootView.getMeasuredWidth();
        addFooterView(mFootView);
    }

    public interface OnLoadListener {
        public void onLoading();
    }

    public void setLoadComplete() {
        mFootView.setVisibility(View.GONE);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        Log.i("wk", "firstVisibleItem: " + firstVisibleItem
                +"visibleItemCount: " + visibleItemCount
                +"totalItemCount: " + totalItemCount);

        // Fires when the last row, footer included, is on screen: first 3, visible 5 and total 8
        // give 3+5=8. An empty adapter still has a total of 1 from the footer, so the condition
        // holds at once.
        if (firstVisibleItem+visibleItemCount == totalItemCount && totalItemCount > 0) {
            if (!LOADSTATE) {
                mFootView.setVisibility(VISIBLE);
                mFootView.setPadding(0, 0, 0, 0);
                // setOnLoadlistener must have been called before the list can reach this point,
                // since onLoading is called without a null check.
                onLoadListener.onLoading();
                LOADSTATE = true;
            }
        }
    }

    public void setOnLoadlistener(OnLoadListener onLoadlistener) {
        onLoadListener = onLoadlistener;
    }

}
