/*
 * SeekBar that tints its progress track and thumb with a single color, taken from the theme's
 * colorAccent at construction. Every constructor ends with applyTheme, so tinting runs after the
 * superclass has set up its drawables, and setSeekBarColor reaches the thumb through the field
 * captured by the setThumb override.
 */
package com.garrorel.pcradiq.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.garrorel.pcradiq.R;

public class SeekBarCompat extends SeekBar {

    private void applyTheme() {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(new int[]{R.attr.colorAccent});
        int color = a.getColor(0, 0);
        a.recycle();
        // A zero value means the attribute was absent or resolved to transparent; either way the
        // drawables keep their default colors.
        if (color != 0)
            setSeekBarColor(color);
    }

    public SeekBarCompat(Context context) {
        super(context);
        applyTheme();
    }

    public SeekBarCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTheme();
    }

    public SeekBarCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTheme();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SeekBarCompat(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyTheme();
    }

    private int seekBarColor;

    public final int getSeekBarColor() {
        return seekBarColor;
    }

    public final void setSeekBarColor(int seekBarColor) {
        this.seekBarColor = seekBarColor;
        // SRC_IN keeps each drawable's alpha shape but replaces its colors with seekBarColor; one
        // filter object is shared by track and thumb.
        ColorFilter colorFilter = new PorterDuffColorFilter(seekBarColor, PorterDuff.Mode.SRC_IN);
        getProgressDrawable().setColorFilter(colorFilter);
        // Requires setThumb to have been called with a non-null drawable, since the thumb is read
        // from the field below.
        getThumbDrawable().setColorFilter(colorFilter);
    }

    /**
     * Has no initializer, so a value stored by setThumb while the superclass constructor runs is
     * kept; an initializer here would reset it after super() returns.
     */
    private Drawable thumb;

    public final Drawable getThumbDrawable() {
        return thumb;
    }

    @Override
    public final void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        this.thumb = thumb;
    }
}
