/*
 * Draws a one-dimensional barcode inside a view. Content enters through setEanNumber or either
 * setBarcodeString overload; each accepted value is encoded by a ZXing writer into barcodeBars,
 * one byte per module, stored with its text and the useEan layout flag, and the view is
 * invalidated. onDraw stretches those modules across the drawable width: EAN codes get long guard
 * bars and digits placed under their digit blocks, while other formats get uniform bars with the
 * text centered below. Layout attributes can preset showNumbers, the text size and a numeric
 * coupon.
 */
package com.fenvator.app.sharyshop.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.fenvator.app.sharyshop.R;
import com.fenvator.app.sharyshop.utils.EANValidator;
import com.fenvator.app.sharyshop.utils.Utils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;

public class CouponBarcodeView extends View {

    static final String TAG = CouponBarcodeView.class.getSimpleName();
    /**
     * Height is derived from width in onMeasure, so 640 px wide asks for 480 px tall before the
     * height spec is applied.
     */
    public static final float HEIGHT_WIDTH_RATIO = 0.75F;
    public static final int DEFAULT_WIDTH_PX = 640;
    public static final int DEFAULT_HEIGHT_PX = (int)(DEFAULT_WIDTH_PX * HEIGHT_WIDTH_RATIO);
    /**
     * Static, so the text size set by any instance's constructor applies to every instance of this
     * view.
     */
    private static final TextPaint TEXT_PAINT = new TextPaint();
    private static final Paint BLACK = new Paint();
    private static final Paint WHITE = new Paint();

    static {
        BLACK.setColor(Color.BLACK);
        WHITE.setColor(Color.WHITE);
    }

    /**
     * One entry per module from the writer; 0 is drawn white and anything else black. Null or
     * empty means onDraw draws nothing.
     */
    private byte[] barcodeBars;
    private String barcodeStr;
    private boolean showNumbers;
    /**
     * Selects the EAN layout in onDraw; it becomes false only on the Code 39, Code 128 and ITF
     * paths.
     */
    private boolean useEan = true;
    private Rect boundRect = new Rect();
    private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    /**
     * Negative means not yet measured; onDraw computes it from the shared paint on the first draw
     * with numbers and keeps it afterwards.
     */
    private float textHeight = -1f;
    /**
     * Reused by onDraw to build the spaced text without a new builder on every frame.
     */
    private final StringBuilder code128StringSb = new StringBuilder();

    public CouponBarcodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(
                    attrs, R.styleable.CouponBarcodeView);
            try {
                showNumbers = typedArray.getBoolean(R.styleable.CouponBarcodeView_showNumbers,
                        false);

                float textSize = typedArray.getDimension(
                        R.styleable.CouponBarcodeView_textSize, 24f);
                // The size goes into the shared static paint, so the last view inflated with this
                // attribute sets it for all views.
                TEXT_PAINT.setTextSize(textSize);
                TEXT_PAINT.setAntiAlias(true);

                String couponNumberStr = typedArray.getString(R.styleable.CouponBarcodeView_couponNumber);
                if (couponNumberStr != null) {
                    // A non-numeric value throws NumberFormatException, which is caught below and
                    // only logged, leaving the view without bars.
                    long couponNumber = Long.parseLong(couponNumberStr, 10);
                    // preferEan8 is false, so the attribute value is shown only if it passes the
                    // EAN-13 branch of setEanNumber.
                    setEanNumber(couponNumber, false);
                }
            } catch (NumberFormatException e) {
                Log.w(this.getClass().getSimpleName(),
                        "Could not read coupon number from attributes",
                        e);
            }
            typedArray.recycle();
        }
    }

    public CouponBarcodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CouponBarcodeView(Context context) {
        this(context, null);
    }

    /**
     * Zero-pads the number to 8 or 13 digits and encodes it. Returns false and leaves the current
     * barcode untouched when the number is negative, too long or rejected by EANValidator.
     */
    public boolean setEanNumber(long eanNumber, boolean preferEan8) {
        boolean couponUpdated = false;
        // EAN-8 is used only when requested and the value fits in 8 digits; if this fails, the
        // EAN-13 branch is still tried. Example: 1234567 with preferEan8 becomes "01234567" if
        // EANValidator accepts it.
        if (preferEan8 && eanNumber >= 0 && eanNumber <= 99999999L
                && EANValidator.isValidEAN(eanNumber)) {
            barcodeStr = String.format("%08d", eanNumber);
            barcodeBars = new EAN8Writer().encode(barcodeStr);
            useEan = true;
            invalidate();
            couponUpdated = true;
        } else if (eanNumber >= 0 && eanNumber <= 9999999999999L
                && EANValidator.isValidEAN(eanNumber)) {
            barcodeStr = String.format("%013d", eanNumber);
            barcodeBars = new EAN13Writer().encode(barcodeStr);
            useEan = true;
            invalidate();
            couponUpdated = true;
        }
        return couponUpdated;
    }

    /**
     * An unknown format name is logged and mapped to null, which makes the other overload guess
     * the format.
     */
    public boolean setBarcodeString(String barcodeStr, String barcodeFormatStr) {
        BarcodeFormat barcodeFormat;
        try {
            barcodeFormat = BarcodeFormat.valueOf(barcodeFormatStr);
        } catch (IllegalArgumentException e) {
            Log.w(this.getClass().getSimpleName(),
                    "Unknown barcode format " + barcodeFormatStr + ", using NULL",
                    e);
            barcodeFormat = null;
        }
        return setBarcodeString(barcodeStr, barcodeFormat);
    }

    /**
     * Returns true when the view now shows barcodeStr. A null string changes nothing and returns
     * false; an empty string clears the bars, so nothing is drawn, and still returns true.
     */
    public boolean setBarcodeString(String barcodeStr, BarcodeFormat barcodeFormat) {
        boolean couponUpdated = false;
        if (barcodeStr != null) {
            if (barcodeStr.length() == 0) {
                this.barcodeStr = barcodeStr;
                barcodeBars = null;
                useEan = true;
                invalidate();
                couponUpdated = true;
            } else if (barcodeFormat == null) {
                // EAN-13 is tried first because it demands exactly 13 digits that pass
                // EANValidator; Code 128 is the fallback for any other text.
                BarcodeFormat[] formatsToTry = new BarcodeFormat[] {
                        BarcodeFormat.EAN_13, BarcodeFormat.CODE_128
                };
                for (BarcodeFormat formatToTry : formatsToTry) {
                    // Recursive call with a concrete format; the first format that accepts the
                    // text ends the search, otherwise couponUpdated stays false.
                    if (setBarcodeString(barcodeStr, formatToTry)) {
                        return true;
                    }
                }
            } else {
                if (barcodeFormat == BarcodeFormat.EAN_8) {
                    // The EAN branches test length and validity before assigning any field, so
                    // rejected input keeps the previous barcode.
                    if (barcodeStr.length() == 8 && EANValidator.isValidEAN(barcodeStr)) {
                        this.barcodeStr = barcodeStr;
                        barcodeBars = new EAN8Writer().encode(this.barcodeStr);
                        useEan = true;
                        invalidate();
                        couponUpdated = true;
                    }
                } else if (barcodeFormat == BarcodeFormat.EAN_13) {
                    if (barcodeStr.length() == 13 && EANValidator.isValidEAN(barcodeStr)) {
                        this.barcodeStr = barcodeStr;
                        barcodeBars = new EAN13Writer().encode(this.barcodeStr);
                        useEan = true;
                        invalidate();
                        couponUpdated = true;
                    }
                } else if (barcodeFormat == BarcodeFormat.CODE_39) {
                    this.barcodeStr = barcodeStr;
                    barcodeBars = new Code39Writer().encode(this.barcodeStr);
                    useEan = false;
                    invalidate();
                    couponUpdated = true;
                } else if (barcodeFormat == BarcodeFormat.CODE_128) {
                    this.barcodeStr = barcodeStr;
                    barcodeBars = new Code128Writer().encode(this.barcodeStr);
                    useEan = false;
                    invalidate();
                    couponUpdated = true;
                } else if (barcodeFormat == BarcodeFormat.ITF) {
                    this.barcodeStr = barcodeStr;
                    barcodeBars = new ITFWriter().encode(this.barcodeStr);
                    useEan = false;
                    invalidate();
                    couponUpdated = true;
                } else {
                    // Any other format is logged with a stack trace and returns false without
                    // changing the view.
                    Log.e(TAG, "Invalid barcode format: " + barcodeFormat.getName(), new Exception());
                }
            }
        }
        return couponUpdated;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // set default barcode size
        int width = Utils.measureWidthHeight(
                widthMeasureSpec, DEFAULT_WIDTH_PX, getPaddingLeft() + getPaddingRight());
        // Height follows the measured width at HEIGHT_WIDTH_RATIO and is then offered to the
        // height spec as the desired size, so a 400 px wide view asks for 300 px.
        int height = (int)(width * HEIGHT_WIDTH_RATIO);
        height = Utils.measureWidthHeight(
                heightMeasureSpec, height, getPaddingTop() + getPaddingBottom());

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Not even the white background is drawn until bars are set.
        if (barcodeBars != null && barcodeBars.length != 0) {
            int nBars = barcodeBars.length;
            // getClipBounds returns false for an empty clip; in that case, or when the rect is
            // empty, the whole canvas is used.
            if (!(canvas.getClipBounds(boundRect) && !boundRect.isEmpty())) {
                boundRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
            }
            canvas.drawRect(boundRect, WHITE);
            // A 5 px margin on each side, undone if it would leave no width, so a view 10 px wide
            // or less still draws.
            boundRect.left += 5;
            boundRect.right -= 5;
            if (boundRect.isEmpty()) {
                boundRect.left -= 5;
                boundRect.right += 5;
            }

            float barHeightLong;    // long height bars
            float barHeightShort;   // short height bars
            if (showNumbers) {
                if (textHeight < 0f) {
                    TEXT_PAINT.getFontMetrics(fontMetrics);
                    // ascent is negative, so negating it and adding descent gives the full text
                    // height.
                    textHeight = -fontMetrics.ascent + fontMetrics.descent;
                }
                // Data bars stop a full text height above the bottom and guard bars half a text
                // height above it: with a 480 px rect and 30 px text these are 450 and 465. Short
                // bars never drop below 1 px.
                barHeightLong = boundRect.height() - textHeight / 2f;
                barHeightShort = Math.max(1f, boundRect.height() - textHeight);
                // An odd digit count, as in EAN-13, puts the first digit left of the bars, so the
                // bars shift right by that digit's width.
                if (useEan && (barcodeStr.length() & 1) != 0) {
                    // odd number of digits -> single digit on the left side - margin on the left
                    boundRect.left += TEXT_PAINT.measureText(barcodeStr, 0, 1);
                }
            } else {
                barHeightLong = boundRect.height();
                barHeightShort = barHeightLong;
            }
            // Bars share the width evenly as floats; 95 bars in 630 px gives about 6.63 px each.
            float barWidth = boundRect.width() / (float)nBars;

            canvas.save();
            if (useEan) {
                // draw EAN barcode
                int digitOffset = 0;
                // The leading digit is drawn before the translate, so its x of 0 is the canvas
                // origin and its y adds boundRect.top itself; digitOffset then skips that digit
                // for the left block.
                if (showNumbers && (barcodeStr.length() & 1) != 0) {
                    // odd number of digits -> single digit on the left side
                    canvas.drawText(barcodeStr.substring(0, 1),
                            0f, boundRect.top + barHeightShort - fontMetrics.ascent,
                            TEXT_PAINT);
                    ++digitOffset;
                }
                canvas.translate(boundRect.left, boundRect.top);
                int leftGuardEnd = 3;
                // Evaluates as (nBars - 11) >>> 1, since minus binds tighter than shift: the bars
                // left after two 3-bar end guards and a 5-bar middle guard, halved. For 95 bars
                // that is 42, six 7-bar digits; for 67 bars it is 28.
                int blockSize = nBars - 11 >>> 1;
                // first bar of the right digit block (after left guard, left block and middle guard)
                int rightBlockStart = blockSize + 8;
                // Index of the first right-block character: 7 for a 13-character string, 4 for an
                // 8-character one.
                int rightGuardDigitOffset = (barcodeStr.length() + 1) >>> 1;
                for (int i = 0; i < nBars; i++) {
                    Paint barPaint = barcodeBars[i] == 0 ? WHITE : BLACK;
                    // True for data bars in the left or right block, which are drawn short to
                    // leave room for text; end and middle guards fall to the else branch and are
                    // drawn long. For 95 bars the middle guard is bars 45 to 49.
                    if (i >= leftGuardEnd && nBars - i > leftGuardEnd
                            && (i - leftGuardEnd < blockSize || i >= rightBlockStart)) {
                        canvas.drawRect(i * barWidth, 0f,
                                (i + 1) * barWidth, barHeightShort, barPaint);
                        if (showNumbers) {
                            char digit = '\0';
                            // Each digit spans 7 bars, and its character is drawn at the third bar
                            // of that span. Example: bar 19 has offset 16, 16 % 7 == 2, so it
                            // shows character 16 / 7 + 1 = 3 of a 13-character string.
                            if (i - leftGuardEnd < blockSize
                                    && (i - leftGuardEnd) % 7 == 2) {
                                digit = barcodeStr.charAt((i - leftGuardEnd) / 7 + digitOffset);
                            } else if (i >= rightBlockStart
                                    && (i - rightBlockStart) % 7 == 2) {
                                digit = barcodeStr.charAt(
                                        (i - rightBlockStart) / 7 + rightGuardDigitOffset);
                            }
                            if (digit != '\0') {
                                canvas.drawText(
                                        Character.toString(digit), i * barWidth,
                                        barHeightShort - fontMetrics.ascent, TEXT_PAINT);
                            }
                        }
                    } else {
                        canvas.drawRect(i * barWidth, 0f,
                                (i + 1) * barWidth, barHeightLong, barPaint);
                    }
                }
            } else {
                // draw non-EAN barcode
                canvas.translate(boundRect.left, boundRect.top);
                // Non-EAN codes have no guard layout, so every bar is drawn at the short height.
                for (int i = 0; i < nBars; i++) {
                    canvas.drawRect(i * barWidth, 0f,
                            (i + 1) * barWidth, barHeightShort,
                            barcodeBars[i] == 0 ? WHITE : BLACK);
                }
                if (showNumbers && barcodeStr != null) {
                    // draw numbers with 1 space between each character of the string
                    code128StringSb.setLength(0);
                    char[] barcodeStrChars = barcodeStr.toCharArray();
                    for (int i = 0; i < barcodeStrChars.length; i++) {
                        if (i > 0) {
                            code128StringSb.append(' ');
                        }
                        code128StringSb.append(barcodeStrChars[i]);
                    }
                    String code128Str = code128StringSb.toString();
                    float strWidth = TEXT_PAINT.measureText(code128Str);
                    if (strWidth > boundRect.width()) {
                        // if there is no room for the spaced string - draw it without spaces
                        strWidth = TEXT_PAINT.measureText(barcodeStr);
                        code128Str = barcodeStr;
                    }
                    // The canvas is already translated to boundRect.left, so x is relative to the
                    // bar area; if even the plain text is too wide, x goes negative and the text
                    // overhangs both sides.
                    canvas.drawText(code128Str, (boundRect.width() - strWidth) / 2f,
                            barHeightShort - fontMetrics.ascent, TEXT_PAINT);
                }
            }

            // Undoes the translate saved before drawing, so later drawing on this canvas is not
            // shifted.
            canvas.restore();
        }
    }
}
