/*
 * Draws a custom bottom navigation bar in place of the standard item views. dispatchDraw paints a
 * white rounded bar with a shadow, and raises a hump in its top edge when the R.id.i_connect item
 * is visible. It then lays the visible menu items out in equal-width slots, each with a cached
 * icon, a fitted title, an optional badge and a highlight when selected; R.id.i_connect is drawn
 * as a gradient circle instead. onTouchEvent selects by the same slot arithmetic over visible
 * items, and all drawing shares the single ink paint.
 */
package com.chat.uikit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class ReferenceNavigationView extends BottomNavigationView {
    /**
     * Keyed by drawable resource ID, so each icon is loaded once and reused on later frames;
     * entries are never removed.
     */
    private final SparseArray<Drawable> rongyanIcons = new SparseArray<>();
    /**
     * color() resets shader, color, style and stroke but not text size, typeface, alignment or
     * shadow, so those carry over between drawing steps.
     */
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ReferenceNavigationView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.TRANSPARENT);
        setItemHorizontalTranslationEnabled(false);
        // Software rendering lets the shadow layer set on ink draw under the bar path, which
        // hardware acceleration did not support for shapes on older API levels.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lift selects; returning true for every event keeps the gesture coming here so
        // the UP arrives.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int visible = 0;
            for (int i = 0; i < getMenu().size(); i++) {
                if (getMenu().getItem(i).isVisible()) visible++;
            }
            // Selects the visible item whose equal-width slot contains the touch x position.
            int target = Math.max(0, (int) (event.getX() * visible / getWidth()));
            int seen = 0;
            for (int i = 0; i < getMenu().size(); i++) {
                MenuItem item = getMenu().getItem(i);
                if (!item.isVisible()) continue;
                // The min clamps lifts at or past the right edge: with 5 visible items on a 1080
                // px view, x = 500 gives 2.31, the third visible item, while x = 1080 gives 5,
                // clamped to 4.
                if (seen++ != Math.min(visible - 1, target)) continue;
                setSelectedItemId(item.getItemId());
                break;
            }
            performClick();
            invalidate();
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Claiming every touch keeps the child item views from receiving events, so selection only
        // happens in onTouchEvent.
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    private void color(int value, boolean stroke) {
        ink.setShader(null);
        ink.setColor(value);
        ink.setStyle(stroke ? Paint.Style.STROKE : Paint.Style.FILL);
        ink.setStrokeWidth(1.65f);
        ink.setStrokeCap(Paint.Cap.ROUND);
        ink.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Scaling by density makes every coordinate below a dp value; super.dispatchDraw is not
        // called, so the menu's own item views are never drawn.
        float scale = getResources().getDisplayMetrics().density;
        canvas.save();
        canvas.scale(scale, scale);
        float w = getWidth() / scale;
        float h = getHeight() / scale;
        float center = w / 2f;
        boolean hasCenterTab = getMenu().findItem(R.id.i_connect).isVisible();
        Path bar = new Path();
        bar.moveTo(18, 13);
        bar.lineTo(center - 52, 13);
        if (hasCenterTab) {
            // The middle cubic, with ends at y 14 and controls at y -5, peaks at (14 - 15 - 15 +
            // 14) / 8 = -0.25 dp, just above the view's top.
            bar.cubicTo(center - 42, 13, center - 41, 23, center - 32, 14);
            bar.cubicTo(center - 16, -5, center + 16, -5, center + 32, 14);
            bar.cubicTo(center + 41, 23, center + 42, 13, center + 52, 13);
        }
        bar.lineTo(w - 18, 13);
        // Corners are quadratics reaching 14 dp, and 11 dp vertically at the bottom, on a bar
        // spanning x 4 to w - 4 and y 13 to h - 3.
        bar.quadTo(w - 4, 13, w - 4, 27);
        bar.lineTo(w - 4, h - 14);
        bar.quadTo(w - 4, h - 3, w - 18, h - 3);
        bar.lineTo(18, h - 3);
        bar.quadTo(4, h - 3, 4, h - 14);
        bar.lineTo(4, 27);
        bar.quadTo(4, 13, 18, 13);
        bar.close();

        color(Color.WHITE, false);
        ink.setShadowLayer(3, 0, 1, 0x260c203d);
        canvas.drawPath(bar, ink);
        // Cleared at once so no icon, text or badge drawn with ink gets a shadow.
        ink.clearShadowLayer();

        int visible = 0;
        for (int i = 0; i < getMenu().size(); i++) {
            if (getMenu().getItem(i).isVisible()) visible++;
        }
        int slot = 0;
        for (int i = 0; i < getMenu().size(); i++) {
            MenuItem item = getMenu().getItem(i);
            if (!item.isVisible()) continue;
            // With w = 360 dp and 5 visible items, slots are 72 dp wide and centers fall at 36,
            // 108, 180, 252 and 324.
            float cx = (slot++ + .5f) * w / visible;
            boolean selected = item.getItemId() == getSelectedItemId();
            // Centered vertically between y 10 and the bottom, e.g. y 45 for h = 80, with no icon,
            // title or badge.
            if (item.getItemId() == R.id.i_connect) drawCenter(canvas, cx, (10f + h) / 2f, selected);
            else {
                if (selected) {
                    color(0xffe6faf6, false);
                    ink.setShader(new LinearGradient(cx - 26, 18, cx + 26, 72, 0xffe6faf6, 0xffb5f0e6, Shader.TileMode.CLAMP));
                    canvas.drawRoundRect(cx - 27, 18, cx + 27, 72, 10, 10, ink);
                    ink.setShader(null);
                }
                int tint = selected ? 0xff004c55 : 0xff567477;
                canvas.save();
                canvas.translate(cx - 18, 18);
                drawIcon(canvas, item.getItemId(), selected);
                canvas.restore();
                color(tint, false);
                ink.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                ink.setTextSize(12);
                String text = item.getTitle().toString();
                // A title wider than the slot minus 8 dp shrinks in proportion: in a 72 dp slot a
                // title measuring 80 at size 12 is drawn at 12 * 64 / 80 = 9.6.
                float maxWidth = w / visible - 8;
                if (ink.measureText(text) > maxWidth) ink.setTextSize(12 * maxWidth / ink.measureText(text));
                ink.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(text, cx, 65, ink);
                BadgeDrawable badge = getBadge(item.getItemId());
                if (badge != null && badge.isVisible()) {
                    // A badge without a number gets empty text and so draws as a plain dot.
                    String numberText = badge.hasNumber()
                            ? badge.getNumber() > 99 ? "99+" : String.valueOf(badge.getNumber())
                            : "";
                    ink.setTextSize(10f);
                    // At least 16 dp wide with 8 dp corners, so short text gives a circle; the
                    // center sits 15 dp right of the icon but is pulled left to keep the right
                    // edge 5 dp inside the view.
                    float badgeRadius = Math.max(16f, ink.measureText(numberText) + 8f) / 2f;
                    float badgeCenter = Math.min(w - 5f - badgeRadius, cx + 15f);
                    color(0xfff04c57, false);
                    canvas.drawRoundRect(
                            badgeCenter - badgeRadius, 17f,
                            badgeCenter + badgeRadius, 33f,
                            8f, 8f, ink
                    );
                    color(Color.WHITE, false);
                    ink.setTextSize(10f);
                    canvas.drawText(numberText, badgeCenter, 29f, ink);
                }
            }
        }
        canvas.restore();
    }

    private void drawCenter(Canvas canvas, float cx, float cy, boolean selected) {
        color(Color.WHITE, false);
        canvas.drawCircle(cx, cy, 29, ink);
        ink.setShader(new LinearGradient(cx - 25, cy - 20, cx + 25, cy + 20, selected ? 0xff0095ff : 0xffced9e1, selected ? 0xff00c9b8 : 0xff98abbc, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, 25, ink);
        ink.setShader(null);
        color(Color.WHITE, false);
        ink.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        ink.setTextAlign(Paint.Align.CENTER);
        ink.setTextSize(17);
        canvas.drawText("短剧", cx, cy + 6, ink);
    }

    private void drawIcon(Canvas canvas, int id, boolean selected) {
        int icon;
        if (id == R.id.i_chat) {
            icon = selected ? com.chat.base.R.drawable.ry_me_nav_messages_selected
                    : com.chat.base.R.drawable.ry_me_nav_messages_normal;
        } else if (id == R.id.i_contacts) {
            icon = selected ? com.chat.base.R.drawable.ry_me_nav_contacts_selected
                    : com.chat.base.R.drawable.ry_me_nav_contacts_normal;
        } else if (id == R.id.i_find) {
            icon = selected ? com.chat.base.R.drawable.ry_me_nav_moments_selected
                    : com.chat.base.R.drawable.ry_me_nav_moments_normal;
        } else {
            icon = selected ? com.chat.base.R.drawable.ry_me_nav_me_selected
                    : com.chat.base.R.drawable.ry_me_nav_me_normal;
        }
        Drawable drawable = rongyanIcons.get(icon);
        if (drawable == null) {
            Drawable source = ContextCompat.getDrawable(getContext(), icon);
            // Nothing is cached on null, so loading is retried on the next frame.
            if (source == null) return;
            drawable = source;
            rongyanIcons.put(icon, drawable);
        }
        drawable.setBounds(0, 0, 36, 36);
        drawable.draw(canvas);
    }
}
