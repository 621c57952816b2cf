package com.elmeza.bassbooster.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A circular seek control: an arc of SWEEP degrees that opens at the bottom, filled up to the
 * progress, with a thumb at its end. Dragging sets the progress from the touch angle; the maximum
 * comes from android:max in the layout.
 */
public class SeekArc extends View {
    /** Clockwise from twelve o'clock: the arc starts at the lower left and ends at the lower right. */
    private static final float START = 210, SWEEP = 300;

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int max;
    private int progress;
    private OnSeekArcChangeListener listener;

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.max});
        max = a.getInt(0, 100);
        a.recycle();
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(8);
        track.setColor(Color.GRAY);
        fill.setStyle(Paint.Style.STROKE);
        fill.setStrokeWidth(8);
        fill.setColor(Color.rgb(244, 6, 84));
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    private void updateProgress(int value, boolean fromUser) {
        progress = Math.max(0, Math.min(max, value));
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = fill.getStrokeWidth() * 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Canvas angles run clockwise from three o'clock, ours from twelve.
        canvas.drawArc(bounds, START - 90, SWEEP, false, track);
        float sweep = max == 0 ? 0 : SWEEP * progress / max;
        canvas.drawArc(bounds, START - 90, sweep, false, fill);
        double thumb = Math.toRadians(START - 90 + sweep);
        canvas.drawCircle((float) (bounds.centerX() + bounds.width() / 2 * Math.cos(thumb)),
                (float) (bounds.centerY() + bounds.height() / 2 * Math.sin(thumb)), inset / 2, fill);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                updateProgress(progressAt(event.getX(), event.getY()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateProgress(progressAt(event.getX(), event.getY()), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        return false;
    }

    /** A touch in the opening at the bottom goes to the nearer end of the arc. */
    private int progressAt(float x, float y) {
        double angle = Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
        double along = ((angle - START) % 360 + 720) % 360;
        if (along > SWEEP) {
            along = along > SWEEP + (360 - SWEEP) / 2 ? 0 : SWEEP;
        }
        return (int) Math.round(along / SWEEP * max);
    }
}
