// Stand-in for the audio amplitude visualizer library (not served by any package registry): only the members this app calls.
package com.visualizer.amplitude;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws recent amplitudes as vertical bars; the newest bar is at the right
 * edge and older bars move to the left.
 */
public class AudioRecordView extends View {
    // Upper bound on kept values when the view has no width yet.
    private static final int MAX_VALUES = 1000;
    // Amplitude drawn at full height until louder values arrive.
    private static final int DEFAULT_MAX_AMPLITUDE = 30000;

    private final List<Integer> amplitudes = new ArrayList<Integer>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float barWidth;
    private final float barGap;

    public AudioRecordView(Context context) {
        this(context, null);
    }

    public AudioRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        if (density <= 0) {
            density = 1f;
        }
        barWidth = 2f * density;
        barGap = 1f * density;
        paint.setColor(Color.rgb(0x4C, 0x8B, 0xF5));
        paint.setStyle(Paint.Style.FILL);
    }

    /** Adds an amplitude (UI thread only) and redraws. */
    public void update(int amplitude) {
        amplitudes.add(Math.max(0, amplitude));
        int max = maxBars();
        while (amplitudes.size() > max) {
            amplitudes.remove(0);
        }
        invalidate();
    }

    // Number of bars that fit in the view (bounded list size).
    private int maxBars() {
        int width = getWidth();
        if (width <= 0) {
            return MAX_VALUES;
        }
        return Math.min(MAX_VALUES, (int) (width / (barWidth + barGap)) + 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0 || amplitudes.isEmpty()) {
            return;
        }
        int top = DEFAULT_MAX_AMPLITUDE;
        for (int a : amplitudes) {
            top = Math.max(top, a);
        }
        float centerY = height / 2f;
        float right = width;
        // Newest value at the right, going left.
        for (int i = amplitudes.size() - 1; i >= 0 && right > 0; i--) {
            float barHeight = Math.max(1f, height * (amplitudes.get(i) / (float) top));
            float left = right - barWidth;
            canvas.drawRect(left, centerY - barHeight / 2f, right, centerY + barHeight / 2f, paint);
            right = left - barGap;
        }
    }
}
