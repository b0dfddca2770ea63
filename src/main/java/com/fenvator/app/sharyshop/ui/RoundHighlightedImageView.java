/*
 * Draws the view's drawable as a circle, cropped to fill the view while keeping its aspect ratio,
 * then overlays a ring and a press tint. onDraw turns the current drawable into a bitmap and fits
 * it with a BitmapShader. It paints a filled circle, then a stroke whose width and colour depend
 * on isSelected, then a filled overlay while the view is pressed. The border and overlay settings
 * come from XML attributes or the setters.
 */
package com.fenvator.app.sharyshop.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenvator.app.sharyshop.R;

/** Circle-shaped image view highlightable when pressed. */
public class RoundHighlightedImageView extends ImageView {
    private final Paint mImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mImageScaleMatrix = new Matrix();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The colours are ARGB ints, so this default is a half-transparent black.
     */
    private int mTouchOverlayColor = 0x7f000000;

    private float mNormalBorderWidth = 0.0f;
    private int mNormalBorderColor = 0x7f000000;

    private float mSelectedBorderWidth = 8.0f;
    private int mSelectedBorderColor = 0xffff0000;

    /**
     * Kept so that onDraw can apply the filter itself when it shades the raw bitmap of a
     * BitmapDrawable.
     */
    private ColorFilter cf;

    public RoundHighlightedImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public RoundHighlightedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttrs(context, attrs);
    }

    public RoundHighlightedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttrs(context, attrs);
    }

    /**
     * Each attribute that is missing keeps the default already held by its field.
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        setScaleType(ScaleType.CENTER_CROP);

        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.RoundHighlightedImageView);
            mTouchOverlayColor = a.getColor(R.styleable.RoundHighlightedImageView_highlightOverlayColor, mTouchOverlayColor);
            mNormalBorderWidth = a.getDimension(R.styleable.RoundHighlightedImageView_normalBorderWidth, mNormalBorderWidth);
            mNormalBorderColor = a.getColor(R.styleable.RoundHighlightedImageView_normalStrokeColor, mNormalBorderColor);
            mSelectedBorderWidth = a.getDimension(R.styleable.RoundHighlightedImageView_selectedBorderWidth, mSelectedBorderWidth);
            mSelectedBorderColor = a.getColor(R.styleable.RoundHighlightedImageView_selectedStrokeColor, mSelectedBorderColor);
            a.recycle();
        }
    }

    public float getNormalBorderWidth() {
        return mNormalBorderWidth;
    }

    public void setNormalBorderWidth(float normalBorderWidth) {
        this.mNormalBorderWidth = normalBorderWidth;
        invalidate();
    }

    public int getNormalBorderColor() {
        return mNormalBorderColor;
    }

    public void setNormalBorderColor(int normalBorderColor) {
        this.mNormalBorderColor = normalBorderColor;
        invalidate();
    }

    public int getTouchOverlayColor() {
        return mTouchOverlayColor;
    }

    public void setTouchOverlayColor(int touchOverlayColor) {
        this.mTouchOverlayColor = touchOverlayColor;
    }

    public float getSelectedBorderWidth() {
        return mSelectedBorderWidth;
    }

    public void setSelectedBorderWidth(float selectedBorderWidth) {
        this.mSelectedBorderWidth = selectedBorderWidth;
    }

    public int getSelectedBorderColor() {
        return mSelectedBorderColor;
    }

    public void setSelectedBorderColor(int selectedBorderColor) {
        this.mSelectedBorderColor = selectedBorderColor;
    }

    @Override
    public void setPressed(final boolean pressed) {
        super.setPressed(pressed);
        // Redraws so that the press overlay appears or disappears with the pressed state.
        invalidate();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        super.setColorFilter(cf);
        this.cf = cf;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(final Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        // Moves the drawing origin to the clip's top-left corner when the clip is non-empty.
        final Rect clipBounds = canvas.getClipBounds();
        if (clipBounds != null && !clipBounds.isEmpty()) {
            canvas.translate(clipBounds.left, clipBounds.top);
        }

        // A view that is not yet laid out reports a size of zero, so the canvas size is used
        // instead.
        if (w <= 0) {
            w = canvas.getWidth();
        }
        if (h <= 0) {
            h = canvas.getHeight();
        }

        final float cx = w / 2f;
        final float cy = h / 2f;
        // The circle fits the shorter side: in a 100 by 60 view, cx is 50, cy is 30 and the radius
        // is 30.
        final float r = Math.min(cx, cy);

        Drawable d = getDrawable();
        if (d != null) {
            // getCurrent returns the state-specific child of a container drawable such as a
            // selector, so a bitmap inside one is still drawn directly.
            d = d.getCurrent();
        }

        Bitmap b;

        boolean useOwnColorFilter =false;
        if (d instanceof BitmapDrawable) {
            b = ((BitmapDrawable) d).getBitmap();
            useOwnColorFilter =true;
        } else {
            // copy the drawable into a bitmap
            b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            final Canvas c = new Canvas(b);
            if (d != null) {
                float dx = 0f;
                float dy = 0f;
                int dw = d.getIntrinsicWidth();
                int dh = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1 or 0, so they are stretched over
                // the whole view instead.
                if (dw > 0 && dh > 0) {
                    float scale;
                    if (dw * h > w * dh) {
                        scale = (float) h / (float) dh;
                        dx = (w - dw * scale) * 0.5f;
                    } else {
                        scale = (float) w / (float) dw;
                        dy = (h - dh * scale) * 0.5f;
                    }
                    mImageScaleMatrix.setScale(scale, scale);
                    mImageScaleMatrix.postTranslate((int) (0.5f + dx), (int) (0.5f + dy));
                    c.setMatrix(mImageScaleMatrix);
                } else {
                    d.setBounds(0, 0, w, h);
                }

                d.draw(c);
            }
        }

        // make sure the bitmap is valid
        if (b == null) {
            // This replaces a BitmapDrawable whose bitmap is null with one transparent pixel, so
            // the shader has a bitmap and the scale never divides by zero.
            b = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
            b.setPixel(0, 0, 0);
        }

        final int bw = b.getWidth();
        final int bh = b.getHeight();

        // fit the bitmap to the drawing area, maintaining aspect
        final BitmapShader s = new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        float dx = 0f;
        float dy = 0f;
        float scale;
        // The bitmap's aspect ratio is compared by cross-multiplying. For a 200 by 100 bitmap in a
        // 100 by 100 view, 20000 > 10000, so scale is 100/100 = 1 and dx is (100 - 200)/2 = -50,
        // centring it with the sides cropped.
        if (bw * h > w * bh) {
            scale = (float) h / (float) bh;
            dx = (w - bw * scale) * 0.5f;
        } else {
            scale = (float) w / (float) bw;
            dy = (h - bh * scale) * 0.5f;
        }
        mImageScaleMatrix.setScale(scale, scale);
        // Adding 0.5 before the int cast rounds non-negative offsets to the nearest pixel.
        mImageScaleMatrix.postTranslate((int) (0.5f + dx), (int) (0.5f + dy));
        s.setLocalMatrix(mImageScaleMatrix);
        mImagePaint.setShader(s);
        // The stored filter is set on the paint only in the BitmapDrawable case, where the raw
        // bitmap is shaded; otherwise the paint has no filter.
        mImagePaint.setColorFilter(useOwnColorFilter ? cf : null);

        canvas.drawCircle(cx, cy, r, mImagePaint);

        // overlay the outline
        mBorderPaint.setStyle(Paint.Style.STROKE);
        if (isSelected()) {
            if (mSelectedBorderWidth > 0f) {
                mBorderPaint.setColor(mSelectedBorderColor);
                mBorderPaint.setStrokeWidth(mSelectedBorderWidth);
                // The ring is inset by half its stroke so that it stays inside the circle: with r
                // 50 and width 8, the radius is 46 and the stroke spans 42 to 50.
                canvas.drawCircle(cx, cy, Math.max(0f, r - 0.5f * mSelectedBorderWidth),
                        mBorderPaint);
            }
        } else {
            if (mNormalBorderWidth > 0f) {
                mBorderPaint.setColor(mNormalBorderColor);
                mBorderPaint.setStrokeWidth(mNormalBorderWidth);
                canvas.drawCircle(cx, cy, Math.max(0f, r - 0.5f * mNormalBorderWidth),
                        mBorderPaint);
            }
        }
        // The overlay is drawn last, tinting the image and the ring together.
        if (isPressed()) {
            mBorderPaint.setStyle(Paint.Style.FILL);
            mBorderPaint.setColor(mTouchOverlayColor);
            canvas.drawCircle(cx, cy, r, mBorderPaint);
        }
    }
}
