// Stand-in for the apptik MultiSlider widget (not served for this build): a bar with two thumbs
// between min and max, dragged in steps of step; each change of a thumb's value goes to the
// value-change listener.
package io.apptik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.List;

public class MultiSlider extends View {

    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }

    public class Thumb {
        private int value;

        /**
         * Kept between min and max.
         */
        public void setValue(int value) {
            value = Math.max(min, Math.min(max, value));
            if (value != this.value) {
                this.value = value;
                invalidate();
                if (listener != null) listener.onValueChanged(MultiSlider.this, this, thumbs.indexOf(this), value);
            }
        }
    }

    private final List<Thumb> thumbs = Arrays.asList(new Thumb(), new Thumb());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int min = 0;
    private int max = 100;
    private int step = 1;
    private Thumb dragged;
    private OnThumbValueChangeListener listener;

    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener listener) {
        this.listener = listener;
    }

    public Thumb getThumb(int index) {
        return thumbs.get(index);
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public void setStep(int step) {
        this.step = step;
    }

    /**
     * With repositionThumbs, thumbs outside the new range move to its nearest end.
     */
    public void setMax(int max, boolean extendMaxForThumbs, boolean repositionThumbs) {
        this.max = max;
        if (repositionThumbs) for (Thumb thumb : thumbs) thumb.setValue(thumb.value);
        invalidate();
    }

    public void setMin(int min, boolean extendMinForThumbs, boolean repositionThumbs) {
        this.min = min;
        if (repositionThumbs) for (Thumb thumb : thumbs) thumb.setValue(thumb.value);
        invalidate();
    }

    private float radius() {
        return getHeight() / 4f;
    }

    private float xOf(int value) {
        return radius() + (getWidth() - 2 * radius()) * (max == min ? 0 : (value - min) / (float) (max - min));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setColor(0xFF9E9E9E);
        canvas.drawLine(xOf(min), y, xOf(max), y, paint);
        paint.setColor(0xFF2196F3);
        canvas.drawLine(xOf(thumbs.get(0).value), y, xOf(thumbs.get(1).value), y, paint);
        for (Thumb thumb : thumbs) canvas.drawCircle(xOf(thumb.value), y, radius(), paint);
    }

    /**
     * A press takes the nearest thumb; dragging moves it to the touched step without passing the
     * other thumb.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float width = getWidth() - 2 * radius();
        int value = min + Math.round((event.getX() - radius()) / width * (max - min) / step) * step;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Thumb first = thumbs.get(0), second = thumbs.get(1);
            dragged = Math.abs(value - first.value) <= Math.abs(value - second.value) ? first : second;
        } else if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            dragged = null;
            return true;
        }
        int index = thumbs.indexOf(dragged);
        dragged.setValue(index == 0 ? Math.min(value, thumbs.get(1).value) : Math.max(value, thumbs.get(0).value));
        return true;
    }
}
