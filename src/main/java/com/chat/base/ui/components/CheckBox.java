package com.chat.base.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.chat.base.utils.AndroidUtilities;

/**
 * A round check box: unchecked it is an optional ring, checked it is a filled disc in the
 * background colour with the check drawable on top.
 */
public class CheckBox extends View {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable checkDrawable;
    private boolean checked;
    private boolean drawBackground;
    private boolean hasBorder;
    private int sizeDp = 22;
    private int checkColor = 0xFFFFFFFF;

    public CheckBox(Context context) {
        this(context, null);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        fill.setColor(0xFF0095FF);
        border.setStyle(Paint.Style.STROKE);
        border.setColor(0xFFCCCCCC);
        border.setStrokeWidth(AndroidUtilities.dp(1.5f));
        setOnClickListener(v -> setChecked(!checked, true));
    }

    public void setResId(Context context, int resId) {
        checkDrawable = ContextCompat.getDrawable(context, resId);
        invalidate();
    }

    public void setDrawBackground(boolean drawBackground) {
        this.drawBackground = drawBackground;
        invalidate();
    }

    public void setHasBorder(boolean hasBorder) {
        this.hasBorder = hasBorder;
        invalidate();
    }

    public void setBorderColor(int color) {
        border.setColor(color);
        invalidate();
    }

    public void setSize(int sizeDp) {
        this.sizeDp = sizeDp;
        requestLayout();
    }

    public void setStrokeWidth(float px) {
        border.setStrokeWidth(px);
        invalidate();
    }

    /** The disc colour when checked and the colour of the check mark. */
    public void setColor(int backgroundColor, int checkColor) {
        fill.setColor(backgroundColor);
        this.checkColor = checkColor;
        invalidate();
    }

    public void setChecked(boolean checked, boolean animated) {
        this.checked = checked;
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) AndroidUtilities.dp(sizeDp);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - border.getStrokeWidth();
        if (checked && (drawBackground || checkDrawable == null)) canvas.drawCircle(cx, cy, radius, fill);
        if (hasBorder && !checked) canvas.drawCircle(cx, cy, radius, border);
        if (checked && checkDrawable != null) {
            checkDrawable.setTint(checkColor);
            int inset = (int) (radius * 0.45f);
            checkDrawable.setBounds((int) cx - inset, (int) cy - inset, (int) cx + inset, (int) cy + inset);
            checkDrawable.draw(canvas);
        }
    }
}
