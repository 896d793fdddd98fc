package com.chat.base.ui.components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.LineBackgroundSpan;

/** Draws a rounded background of one colour behind each line of a system message. */
public class SystemMsgBackgroundColorSpan implements LineBackgroundSpan {
    private final int color;
    private final float radius;
    private final float padding;
    private final RectF rect = new RectF();

    public SystemMsgBackgroundColorSpan(int color, float radius, float padding) {
        this.color = color;
        this.radius = radius;
        this.padding = padding;
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom,
                               CharSequence text, int start, int end, int lineNumber) {
        float width = paint.measureText(text, start, end);
        float center = (left + right) / 2f;
        int old = paint.getColor();
        paint.setColor(color);
        rect.set(center - width / 2 - padding, top, center + width / 2 + padding, bottom);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(old);
    }
}
