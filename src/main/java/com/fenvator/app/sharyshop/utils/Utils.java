package com.fenvator.app.sharyshop.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Vibrator;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.fenvator.app.sharyshop.R;
import com.fenvator.app.sharyshop.globals.Constants;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("UnusedDeclaration")
public class Utils {

    public final static boolean IS_AT_LEAST_GINGERBREAD = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;

    public final static boolean IS_AT_LEAST_ICS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    public static final DecimalFormat DECIMAL_MONEY_FORMATTER;

    public static final DecimalFormat DECIMAL_FLOAT_AMOUNT_FORMATTER;
    public static final DecimalFormat DECIMAL_INTEGER_AMOUNT_FORMATTER;

    static {
        DECIMAL_MONEY_FORMATTER = new DecimalFormat("#,##0.00");
        DECIMAL_MONEY_FORMATTER.setMaximumFractionDigits(2);

        DECIMAL_FLOAT_AMOUNT_FORMATTER = new DecimalFormat("#,##0.000");
        DECIMAL_FLOAT_AMOUNT_FORMATTER.setMaximumFractionDigits(3);

        DECIMAL_INTEGER_AMOUNT_FORMATTER = new DecimalFormat("#,##0");
        DECIMAL_INTEGER_AMOUNT_FORMATTER.setMaximumFractionDigits(0);
    }

    public static final View.OnClickListener BACK_LISTENER = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context ctx = v.getContext();
            if (ctx instanceof Activity) {
                ((Activity)ctx).onBackPressed();
            } else {
                Log.e("BACK_LISTENER", "Could not retrieve activity from the view, the context is " + ctx.getClass().getName());
            }
        }
    };

    public static final View.OnClickListener IGNORE_CLICK_LISTENER  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // do nothing, ignored!
        }
    };


    /**
     * No constructor for a utility class!
     */
    private Utils() {
    }

    /**
     * "Null-safe" equality testing for two objects of the same time.
     * <p/>
     * It accomplishes by checking to see if the first input is null: if it is, it returns true if the second is also null,
     * and false otherwise.
     * <p/>
     * If the first input is not null, then it simply calls the equals method of the first object on the second one and returns
     * the result.
     * <p/>
     * This is useful in situations in which calling equals on the "left side" object could cause a NullPointerException to
     * be thrown if that value is null. In that case, the traditional piece of code can be replaced by a single, concise
     * call to nullSafeEquals that will return the correct result in both cases.
     *
     * @param o1 the first object to compare.
     * @param o2 the second object being compared to the first.
     * @return true if o1 is null and o2 is null; true if o1 is not null and calling o1.equals(o2) returns true.
     * @see java.lang.Object.equals
     */
    public static final boolean nullSafeEquals(Object o1, Object o2) {
        return (o1 == null) ? (o2 == null) : o1.equals(o2);
    }

    /**
     * Like {@link #nullSafeEquals}, but for {@code String}s and {@code equalsIgnoreCase}.
     *
     * @param s1 the first string to compare.
     * @param s2 the second string being compared to the first.
     * @return true if s1 is null and s2 is null; true if s1 is not null and calling s1.equalsIgnoreCase(s2) returns true.
     */
    public static final boolean stringsEqualIgnoreCase(String s1, String s2) {
        return (s1 == null) ? (s2 == null) : s1.equalsIgnoreCase(s2);
    }

    public static final boolean sparseArrayEquals(SparseArray<?> sa1, SparseArray<?> sa2) {
        if (sa1 == null) {
            return sa2 == null;
        } else if (sa2 == null) {
            return false;
        } else {
            if (sa1.size() == sa2.size()) {
                for (int i = 0; i < sa1.size(); i++) {
                    if (sa1.keyAt(i) != sa2.keyAt(i)) {
                        return false;
                    }
                    if (!nullSafeEquals(sa1.valueAt(i), sa2.valueAt(i))) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        }
    }

    public static final boolean sparseArrayEquals(SparseLongArray<?> sa1, SparseLongArray<?> sa2) {
        if (sa1 == null) {
            return sa2 == null;
        } else if (sa2 == null) {
            return false;
        } else {
            if (sa1.size() == sa2.size()) {
                for (int i = 0; i < sa1.size(); i++) {
                    if (sa1.keyAt(i) != sa2.keyAt(i)) {
                        return false;
                    }
                    if (!nullSafeEquals(sa1.valueAt(i), sa2.valueAt(i))) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        }
    }

    public static final String sparseArrayToString(SparseArray<?> sa) {
        if (sa != null) {
            int n = sa.size();
            StringBuilder sb = new StringBuilder(n*16);
            sb.append('{');
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(String.valueOf(sa.keyAt(i)));
                sb.append('=');
                sb.append(String.valueOf(sa.valueAt(i)));
            }
            return sb.append('}').toString();
        } else {
            return "null";
        }
    }

    public static final String sparseArrayToString(SparseBooleanArray sa) {
        if (sa != null) {
            int n = sa.size();
            StringBuilder sb = new StringBuilder(n*16);
            sb.append('{');

            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(String.valueOf(sa.keyAt(i)));
                sb.append('=');
                sb.append(String.valueOf(sa.valueAt(i)));
            }
            return sb.append('}').toString();
        } else {
            return "null";
        }
    }

    public static final String sparseArrayToString(SparseIntArray sa) {
        if (sa != null) {
            int n = sa.size();
            StringBuilder sb = new StringBuilder(n*16);
            sb.append('{');

            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(String.valueOf(sa.keyAt(i)));
                sb.append('=');
                sb.append(String.valueOf(sa.valueAt(i)));
            }
            return sb.append('}').toString();
        } else {
            return "null";
        }
    }

    public static final String sparseArrayToString(SparseLongArray<?> sa) {
        if (sa != null) {
            int n = sa.size();
            StringBuilder sb = new StringBuilder(n*16);
            sb.append('{');

            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(String.valueOf(sa.keyAt(i)));
                sb.append('=');
                sb.append(String.valueOf(sa.valueAt(i)));
            }
            return sb.append('}').toString();
        } else {
            return "null";
        }
    }

    public static final String sparseArrayToString(SparseLongBooleanArray sa) {
        if (sa != null) {
            int n = sa.size();
            StringBuilder sb = new StringBuilder(n*16);
            sb.append('{');

            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(String.valueOf(sa.keyAt(i)));
                sb.append('=');
                sb.append(String.valueOf(sa.valueAt(i)));
            }
            return sb.append('}').toString();
        } else {
            return "null";
        }
    }

    public static final String sparseArrayToString(SparseLongLongArray sa) {
        if (sa != null) {
            int n = sa.size();
            StringBuilder sb = new StringBuilder(n*16);
            sb.append('{');

            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(String.valueOf(sa.keyAt(i)));
                sb.append('=');
                sb.append(String.valueOf(sa.valueAt(i)));
            }
            return sb.append('}').toString();
        } else {
            return "null";
        }
    }

    public static final String sparseArrayToString(SparseLongIntArray sa) {
        if (sa != null) {
            int n = sa.size();
            StringBuilder sb = new StringBuilder(n*16);
            sb.append('{');

            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(String.valueOf(sa.keyAt(i)));
                sb.append('=');
                sb.append(String.valueOf(sa.valueAt(i)));
            }
            return sb.append('}').toString();
        } else {
            return "null";
        }
    }

    public static final String sparseArrayToString(SparseLongDoubleArray sa) {
        if (sa != null) {
            int n = sa.size();
            StringBuilder sb = new StringBuilder(n*16);
            sb.append('{');

            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(String.valueOf(sa.keyAt(i)));
                sb.append('=');
                sb.append(String.valueOf(sa.valueAt(i)));
            }
            return sb.append('}').toString();
        } else {
            return "null";
        }
    }

    public static final String bundleToString(Bundle b) {
        StringBuilder sb = new StringBuilder();
        appendBundleToStringBuilder(sb, b);
        return sb.toString();
    }

    private static final void appendBundleToStringBuilder(StringBuilder sb, Bundle b) {
        if (b == null) {
            sb.append("null");
            return;
        }
        sb.append('{');
        final String sep = ", ";
        String s = "";
        for (String k : b.keySet()) {
            sb.append(s);
            s = sep;
            Object o = b.get(k);
            sb.append(k).append('=');
            if (o instanceof Bundle) {
                appendBundleToStringBuilder(sb, (Bundle)o);
            } else if (o instanceof SparseArray) {
                sb.append(sparseArrayToString((SparseArray<?>)o));

            } else if (o instanceof SparseIntArray) {
                sb.append(sparseArrayToString((SparseIntArray)o));

            } else if (o instanceof SparseBooleanArray) {
                sb.append(sparseArrayToString((SparseBooleanArray)o));

            } else if (o instanceof SparseLongArray<?>) {
                sb.append(sparseArrayToString((SparseLongArray<?>)o));
            } else if (o instanceof SparseLongIntArray) {
                sb.append(sparseArrayToString((SparseLongIntArray)o));
            } else if (o instanceof SparseLongLongArray) {
                sb.append(sparseArrayToString((SparseLongLongArray)o));
            } else if (o instanceof SparseLongBooleanArray) {
                sb.append(sparseArrayToString((SparseLongBooleanArray)o));
            } else {
                sb.append(String.valueOf(b.get(k)));
            }
        }
        sb.append('}');
    }

    public static void parcelInteger(Parcel dest, Integer i) {
        if (i != null) {
            dest.writeByte((byte)1);
            dest.writeInt(i);
        } else {
            dest.writeByte((byte)0);
        }
    }

    public static Integer unparcelInteger(Parcel source) {
        byte b = source.readByte();
        return (b != 0) ? source.readInt() : null;
    }

    public static void parcelLong(Parcel dest, Long i) {
        if (i != null) {
            dest.writeByte((byte)1);
            dest.writeLong(i);
        } else {
            dest.writeByte((byte)0);
        }
    }

    public static Long unparcelLong(Parcel source) {
        byte b = source.readByte();
        return (b != 0) ? source.readLong() : null;
    }

    public static interface OnChildCallback {

        void childFound(View view);
    }

    public static void updateFont(Typeface tf, View v) {
        if (v != null) {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                final int n = vg.getChildCount();
                for (int i = 0; i < n; i++) {
                    updateFont(tf, vg.getChildAt(i));
                }
            } else {
                try {
                    Method m = v.getClass().getMethod("setTypeface", Typeface.class);
                    m.invoke(v, tf);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    public static void walkChildren(View v, OnChildCallback callback) {
        if (v != null) {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                final int n = vg.getChildCount();
                for (int i = 0; i < n; i++) {
                    walkChildren(vg.getChildAt(i), callback);
                }
            } else {
                callback.childFound(v);
            }
        }
    }

    public static <K,V> V getWithDefault(Map<K,V> map, K key, V dflt) {
        if (map != null) {
            V res = map.get(key);
            if (res != null) {
                dflt = res;
            }
        }
        return dflt;
    }

    public static <V> V getWithDefault(SparseArray<V> map, int key, V dflt) {
        if (map != null) {
            V res = map.get(key);
            if (res != null) {
                dflt = res;
            }
        }
        return dflt;
    }

    public static <V> V getWithDefault(SparseLongArray<V> map, long key, V dflt) {
        if (map != null) {
            V res = map.get(key);
            if (res != null) {
                dflt = res;
            }
        }
        return dflt;
    }

    public static <V> V getWithDefault(Gson gson, JsonObject obj, String key, V dflt) {
        if (obj != null) {
            JsonElement elem = obj.get(key);
            if (elem != null) {
                Object o = null;
                try {
                    // V is erased at run time, so the default's class names the type to read.
                    o = gson.fromJson(elem, dflt == null ? Object.class : dflt.getClass());
                } catch (JsonSyntaxException e) {
                    // returns default
                }
                if (o != null) {
                    dflt = (V) o;
                }
            }
        }
        return dflt;
    }

    public static <K,V> V getNonNullValue(Map<K,V> map, K key) throws NullPointerException, NoSuchElementException {
        if (map == null) {
            throw new NullPointerException("map is null");
        } else {
            V res = map.get(key);
            if (res == null) {
                throw new NoSuchElementException("Key " + key + " has no value!");
            } else {
                return res;
            }
        }
    }

    public static String getFirstSentence(String text) {
        Pattern firstSentence = Pattern.compile("^[^.]+\\.");
        Matcher matcher = firstSentence.matcher( text );
        return matcher.find() ? matcher.group() : text ;
    }

    /**
     * Sets the text of the given text view whose id is specified by {@code textViewId}, with given text
     * which is identified by its string id.
     *
     * @param activity the activity containing the view with the corresponding id
     * @param textViewId the id of the text view object containing the text we want to set
     * @param stringId the id of the text string we want to set
     * @return {@code true} if value was successfully set, {@code false} otherwise
     */
    public static boolean setTextView(Activity activity, int textViewId, int stringId) {
        boolean res = false;
        View v = activity.findViewById(textViewId);
        if (v instanceof TextView) {
            ((TextView) v).setText(stringId);
            if (v.getVisibility() != View.VISIBLE) {
                v.setVisibility(View.VISIBLE);
            }
            res = true;
        }
        return res;
    }

    /**
     * Sets the text of the given text view whose id is specified by {@code textViewId}, with given text, and finally
     * returns the object.
     *
     * @param activity the activity containing the view with the corresponding id
     * @param textViewId the id of the text view object containing the text we want to set
     * @param text the text string we want to set
     * @return the {@code TextViewObject} containing the text or {@code null} if it was not found
     */
    public static TextView setTextView(Activity activity, int textViewId, CharSequence text) {
        TextView result = null;
        if (activity != null) {
            View v = activity.findViewById(textViewId);
            if (v instanceof TextView) {
                result = (TextView) v;
                result.setText(text);
                if (result.getVisibility() != View.VISIBLE) {
                    result.setVisibility(View.VISIBLE);
                }
            }
        }
        return result;
    }

    /**
     * Sets the text of the given text view whose id is specified by {@code textViewId}, from given text
     * identified by its string id, and finally
     * returns the object.
     *
     * @param view the view containing the view with the corresponding id
     * @param textViewId the id of the text view object containing the text we want to set
     * @param stringId the id of the text string we want to set
     * @return the {@code TextViewObject} containing the text or {@code null} if it was not found
     */
    public static TextView setTextView(View view, int textViewId, int stringId) {
        TextView result = null;
        if (view != null) {
            View v = view.findViewById(textViewId);
            if (v instanceof TextView) {
                result = (TextView) v;
                result.setText(stringId);
                if (result.getVisibility() != View.VISIBLE) {
                    result.setVisibility(View.VISIBLE);
                }
            }
        }
        return result;
    }

    /**
     * Sets the text of the given text view whose id is specified by {@code textViewId}, with given text, and finally
     * returns the object.
     *
     * @param view the view containing the view with the corresponding id
     * @param textViewId the id of the text view object containing the text we want to set
     * @param text the text string we want to set
     * @return the {@code TextViewObject} containing the text or {@code null} if it was not found
     */
    public static TextView setTextView(View view, int textViewId, CharSequence text) {
        TextView result = null;
        if (view != null) {
            View v = view.findViewById(textViewId);
            if (v instanceof TextView) {
                result = (TextView) v;
                result.setText(text);
                if (result.getVisibility() != View.VISIBLE) {
                    result.setVisibility(View.VISIBLE);
                }
            }
        }
        return result;
    }

    public static void fillOrHideTextView(TextView tv, int textId) {
        if (textId == 0) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setText(textId);
            tv.setVisibility(View.VISIBLE);
        }

    }
    public static void fillOrHideTextView(TextView tv, String text) {
        if (text == null || text.length() == 0) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setText(text);
            tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the view from an activity by setting its visibility to GONE
     *
     * @param activity the parent activity
     * @param childViewId the id of the view we want to remove
     * @return the view that has been removed
     */
    public static View removeView(Activity activity, int childViewId) {
        View v = null;
        if (activity != null) {
            v = activity.findViewById(childViewId);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
        return v;
    }

    /**
     * Removes the view from a parent view by setting its visibility to GONE
     *
     * @param view the parent view
     * @param childViewId the id of the view we want to remove
     * @return the view that has been removed
     */
    public static View removeView(View view, int childViewId) {
        View v = null;
        if (view != null) {
            v = view.findViewById(childViewId);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
        return v;
    }

    /**
     * Hides the view from an activity by setting its visibility to INVISIBLE to get a blank area
     *
     * @param activity the parent activity
     * @param childViewId the id of the view we want to hide
     * @return the view that has been hidden
     */
    public static View hideView(Activity activity, int childViewId) {
        View v = null;
        if (activity != null) {
            v = activity.findViewById(childViewId);
            if (v != null) {
                v.setVisibility(View.INVISIBLE);
            }
        }
        return v;
    }

    /**
     * Hides the view from a parent view by setting its visibility to INVISIBLE to get a blank area
     *
     * @param view the parent view
     * @param childViewId the id of the view we want to hide
     * @return the view that has been hidden
     */
    public static View hideView(View view, int childViewId) {
        View v = null;
        if (view != null) {
            v = view.findViewById(childViewId);
            if (v != null) {
                v.setVisibility(View.INVISIBLE);
            }
        }
        return v;
    }

    /**
     * Sets the view visibility from an activity to VISIBLE
     *
     * @param activity the parent activity
     * @param childViewId the id of the view we want to show
     * @return the view that has been shown
     */
    public static View showView(Activity activity, int childViewId) {
        View v = null;
        if (activity != null) {
            v = activity.findViewById(childViewId);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
        }
        return v;
    }

    /**
     * Sets a view from a parent view to VISIBLE
     *
     * @param view the parent view
     * @param childViewId the id of the view we want show
     * @return the view that has been shown
     */
    public static View showView(View view, int childViewId) {
        View v = null;
        if (view != null) {
            v = view.findViewById(childViewId);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
        }
        return v;
    }

    public static byte[] getBytes(int value) {
        byte[] res = new byte[4];
        for (int j=3; j>=0; j--) {
            res[j] = (byte) (value & 0xff);
            value >>>= 8;
        }
        return res;
    }

    public static byte[] getBytes(long value) {
        byte[] res = new byte[8];
        for (int j=7; j>=0; j--) {
            res[j] = (byte) (value & 0xff);
            value >>>= 8;
       }
        return res;
    }

    public static int getIntFromBytes(byte[] bytes) {
        if (bytes == null) {
            return 0;
        } else {
            if (bytes.length < 4) {
                // Partial result, just decode based on number of bytes...
                int result = 0;
                for (int i=0; i < bytes.length; i++) {
                    result <<= 8;
                    result |= (bytes[i] & 0xff);
                }
                return result;
            } else {
                return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
            }
        }
    }

    public static long getLongFromBytes(byte[] bytes) {
        if (bytes == null) {
            return 0;
        } else {
            if (bytes.length < 8) {
                // Partial result, just decode based on number of bytes...
                long result = 0;
                for (int i=0; i < bytes.length; i++) {
                    result <<= 8;
                    result |= (bytes[i] & 0xff);
                }
                return result;
            } else {
                return ((bytes[0] & 0xffL) << 56) | ((bytes[1] & 0xffL) << 48) | ((bytes[2] & 0xffL) << 40) | ((bytes[3] & 0xffL) << 32)
                        | ((bytes[4] & 0xffL) << 24) | ((bytes[5] & 0xffL) << 16) | ((bytes[6] & 0xffL) << 8) | (bytes[7] & 0xffL);
            }
        }
    }

    /**
     * Commits the current changes to {@code sharedPreference} on a background thread, and reflects it immediately
     * in-memory. {@code commit} methods always blocks and returns the success value of write operation.
     * It should never be used from the main thread, unless we need to return the commit's success value synchronously.
     *
     * @param editor the {@code SharedPreference} editor to save
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static final void applyEditor(SharedPreferences.Editor editor) {
        if (Utils.IS_AT_LEAST_GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }

    }

    public static int measureWidthHeight(int measSpec, int defSize, int padding) {
        int result;
        // Get the specs
        int specMode = View.MeasureSpec.getMode(measSpec);
        int specSize = View.MeasureSpec.getSize(measSpec);
        // If we have a real size, use it
        if (specMode == View.MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // start with default size
            result = defSize + padding;
            // if not, try using the minimum requested size
            if (specMode == View.MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    public static void shakeView(View v) {
        shakeView(v, true, true);
    }

    public static void shakeView(View v, boolean vibrate) {
        shakeView(v, true, vibrate);
    }

    public static void shakeView(final View v, final boolean changeColor, boolean vibrate) {
        if (v != null) {
            final Context context = v.getContext();
            v.requestFocus();
            v.getRootView().requestRectangleOnScreen(new Rect());
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.shake);
            final Drawable oldBackground;
            if (changeColor) {
                oldBackground = v.getBackground();
                v.setBackgroundColor(context.getResources().getColor(R.color.err_background));
            } else {
                oldBackground = null;
            }
            v.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (changeColor) {
                        v.setBackgroundDrawable(oldBackground);
                    }
                }
            });
            if (vibrate) {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                long duration = anim.getDuration() * Math.max(1, anim.getRepeatCount());
                long on2offTime = 2 * duration / 9;
                long off2onTime = (duration - on2offTime) / 2;
                vibrator.vibrate(new long[] {
                        0, // initial
                        on2offTime, // on
                        off2onTime, // off
                        on2offTime, // on
                        off2onTime, // off
                        on2offTime, // on
                }, -1);
            }
        }
    }

    public static int square(int number) {
        long square = (long) number * number;
        return  (square > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) square;
    }

    /**
     * Copies the specified range of the array, padding with defaults (if necessary) so the copy has the length {@code to - from}.
     * For any indices that are valid in the copy but not the original, the copy will contain null.
     * Such indices will exist if and only if {@code to} is greater than the length of the original array.
     * <br/>
     * Patch code for supporting newer version of the API on older versions of Android OS.
     *
     * @param <T>  the class of the objects in the array
     * @param original  the array to be copied
     * @param from  the initial index of the range to be copied, inclusive
     * @param to  the final index of the range to be copied, exclusive
     * @return a copy of the given range of the original array, padded with nulls if needed
     * @throws ArrayIndexOutOfBoundsException if from is negative or greater than the length of original
     * @throws IllegalArgumentException if from is greater than to
     * @throws NullPointerException if original is null
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static <T> T[] copyOfRange(T[] original, int from, int to) {
        T[] result;
        if (IS_AT_LEAST_GINGERBREAD) {
            result = Arrays.copyOfRange(original, from, to);
        } else {
        // patches the functionality for the methods which was introduced in API LEVEL 9
            if (original == null) {
                throw new NullPointerException();
            }
            if (from < 0 || from > original.length) {
                throw new ArrayIndexOutOfBoundsException("start " + from + " < 0 or start " + from + " > original.length " + original.length);
            }
            if (from > to) {
                throw new IllegalArgumentException("start " + from + " > end " + to);
            }
            @SuppressWarnings("unchecked")
            T[] copy = (T[]) Array.newInstance(original.getClass().getComponentType(), to - from);
            System.arraycopy(original, from, copy, 0, Math.min(original.length, to) - from);
            result = copy;
        }
        return result;
    }

    /**
     * Copies the specified range of the array, padding with defaults (if necessary) so the copy has the length {@code to - from}.
     * For any indices that are valid in the copy but not the original, the copy will contain zeros.
     * Such indices will exist if and only if {@code to} is greater than the length of the original array.
     * <br/>
     * Patch code for supporting newer version of the API on older versions of Android OS.
     *
     * @param original  the array to be copied
     * @param from  the initial index of the range to be copied, inclusive
     * @param to  the final index of the range to be copied, exclusive
     * @return a copy of the given range of the original array, padded with zeros if needed
     * @throws ArrayIndexOutOfBoundsException if from is negative or greater than the length of original
     * @throws IllegalArgumentException if from is greater than to
     * @throws NullPointerException if original is null
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static int[] copyOfRange(int[] original, int from, int to) {
        int[] result;
        if (IS_AT_LEAST_GINGERBREAD) {
            result = Arrays.copyOfRange(original, from, to);
        } else {
        // patches the functionality for the methods which was introduced in API LEVEL 9
            if (original == null) {
                throw new NullPointerException();
            }
            if (from < 0 || from > original.length) {
                throw new ArrayIndexOutOfBoundsException("start " + from + " < 0 or start " + from + " > original.length " + original.length);
            }
            if (from > to) {
                throw new IllegalArgumentException("start " + from + " > end " + to);
            }
            int[] copy = new int[to - from];
            System.arraycopy(original, from, copy, 0, Math.min(original.length, to) - from);
            result = copy;
        }
        return result;
    }

    /**
     * Copies the specified range of the array, padding with defaults (if necessary) so the copy has the length {@code to - from}.
     * For any indices that are valid in the copy but not the original, the copy will contain zeros.
     * Such indices will exist if and only if {@code to} is greater than the length of the original array.
     * <br/>
     * Patch code for supporting newer version of the API on older versions of Android OS.
     *
     * @param original  the array to be copied
     * @param from  the initial index of the range to be copied, inclusive
     * @param to  the final index of the range to be copied, exclusive
     * @return a copy of the given range of the original array, padded with zeros if needed
     * @throws ArrayIndexOutOfBoundsException if from is negative or greater than the length of original
     * @throws IllegalArgumentException if from is greater than to
     * @throws NullPointerException if original is null
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static long[] copyOfRange(long[] original, int from, int to) {
        long[] result;
        if (IS_AT_LEAST_GINGERBREAD) {
            result = Arrays.copyOfRange(original, from, to);
        } else {
        // patches the functionality for the methods which was introduced in API LEVEL 9
            if (original == null) {
                throw new NullPointerException();
            }
            if (from < 0 || from > original.length) {
                throw new ArrayIndexOutOfBoundsException("start " + from + " < 0 or start " + from + " > original.length " + original.length);
            }
            if (from > to) {
                throw new IllegalArgumentException("start " + from + " > end " + to);
            }
            long[] copy = new long[to - from];
            System.arraycopy(original, from, copy, 0, Math.min(original.length, to) - from);
            result = copy;
        }
        return result;
    }

    /**
     * Copies the specified range of the array, padding with defaults (if necessary) so the copy has the length {@code to - from}.
     * For any indices that are valid in the copy but not the original, the copy will contain zeros.
     * Such indices will exist if and only if {@code to} is greater than the length of the original array.
     * <br/>
     * Patch code for supporting newer version of the API on older versions of Android OS.
     *
     * @param original  the array to be copied
     * @param from  the initial index of the range to be copied, inclusive
     * @param to  the final index of the range to be copied, exclusive
     * @return a copy of the given range of the original array, padded with zeros if needed
     * @throws ArrayIndexOutOfBoundsException if from is negative or greater than the length of original
     * @throws IllegalArgumentException if from is greater than to
     * @throws NullPointerException if original is null
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static short[] copyOfRange(short[] original, int from, int to) {
        short[] result;
        if (IS_AT_LEAST_GINGERBREAD) {
            result = Arrays.copyOfRange(original, from, to);
        } else {
        // patches the functionality for the methods which was introduced in API LEVEL 9
            if (original == null) {
                throw new NullPointerException();
            }
            if (from < 0 || from > original.length) {
                throw new ArrayIndexOutOfBoundsException("start " + from + " < 0 or start " + from + " > original.length " + original.length);
            }
            if (from > to) {
                throw new IllegalArgumentException("start " + from + " > end " + to);
            }
            short[] copy = new short[to - from];
            System.arraycopy(original, from, copy, 0, Math.min(original.length, to) - from);
            result = copy;
        }
        return result;
    }

    /**
     * Copies the specified range of the array, padding with defaults (if necessary) so the copy has the length {@code to - from}.
     * For any indices that are valid in the copy but not the original, the copy will contain zeros.
     * Such indices will exist if and only if {@code to} is greater than the length of the original array.
     * <br/>
     * Patch code for supporting newer version of the API on older versions of Android OS.
     *
     * @param original  the array to be copied
     * @param from  the initial index of the range to be copied, inclusive
     * @param to  the final index of the range to be copied, exclusive
     * @return a copy of the given range of the original array, padded with zeros if needed
     * @throws ArrayIndexOutOfBoundsException if from is negative or greater than the length of original
     * @throws IllegalArgumentException if from is greater than to
     * @throws NullPointerException if original is null
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static byte[] copyOfRange(byte[] original, int from, int to) {
        byte[] result;
        if (IS_AT_LEAST_GINGERBREAD) {
            result = Arrays.copyOfRange(original, from, to);
        } else {
        // patches the functionality for the methods which was introduced in API LEVEL 9
            if (original == null) {
                throw new NullPointerException();
            }
            if (from < 0 || from > original.length) {
                throw new ArrayIndexOutOfBoundsException("start " + from + " < 0 or start " + from + " > original.length " + original.length);
            }
            if (from > to) {
                throw new IllegalArgumentException("start " + from + " > end " + to);
            }
            byte[] copy = new byte[to - from];
            System.arraycopy(original, from, copy, 0, Math.min(original.length, to) - from);
            result = copy;
        }
        return result;
    }

    /**
     * Copies the specified range of the array, padding with defaults (if necessary) so the copy has the length {@code to - from}.
     * For any indices that are valid in the copy but not the original, the copy will contain null characters ('\\u0000').
     * Such indices will exist if and only if {@code to} is greater than the length of the original array.
     * <br/>
     * Patch code for supporting newer version of the API on older versions of Android OS.
     *
     * @param original  the array to be copied
     * @param from  the initial index of the range to be copied, inclusive
     * @param to  the final index of the range to be copied, exclusive
     * @return a copy of the given range of the original array, padded with null characters if needed
     * @throws ArrayIndexOutOfBoundsException if from is negative or greater than the length of original
     * @throws IllegalArgumentException if from is greater than to
     * @throws NullPointerException if original is null
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static char[] copyOfRange(char[] original, int from, int to) {
        char[] result;
        if (IS_AT_LEAST_GINGERBREAD) {
            result = Arrays.copyOfRange(original, from, to);
        } else {
        // patches the functionality for the methods which was introduced in API LEVEL 9
            if (original == null) {
                throw new NullPointerException();
            }
            if (from < 0 || from > original.length) {
                throw new ArrayIndexOutOfBoundsException("start " + from + " < 0 or start " + from + " > original.length " + original.length);
            }
            if (from > to) {
                throw new IllegalArgumentException("start " + from + " > end " + to);
            }
            char[] copy = new char[to - from];
            System.arraycopy(original, from, copy, 0, Math.min(original.length, to) - from);
            result = copy;
        }
        return result;
    }

    /**
     * Copies the specified range of the array, padding with defaults (if necessary) so the copy has the length {@code to - from}.
     * For any indices that are valid in the copy but not the original, the copy will contain zeros.
     * Such indices will exist if and only if {@code to} is greater than the length of the original array.
     * <br/>
     * Patch code for supporting newer version of the API on older versions of Android OS.
     *
     * @param original  the array to be copied
     * @param from  the initial index of the range to be copied, inclusive
     * @param to  the final index of the range to be copied, exclusive
     * @return a copy of the given range of the original array, padded with zeros if needed
     * @throws ArrayIndexOutOfBoundsException if from is negative or greater than the length of original
     * @throws IllegalArgumentException if from is greater than to
     * @throws NullPointerException if original is null
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static float[] copyOfRange(float[] original, int from, int to) {
        float[] result;
        if (IS_AT_LEAST_GINGERBREAD) {
            result = Arrays.copyOfRange(original, from, to);
        } else {
        // patches the functionality for the methods which was introduced in API LEVEL 9
            if (original == null) {
                throw new NullPointerException();
            }
            if (from < 0 || from > original.length) {
                throw new ArrayIndexOutOfBoundsException("start " + from + " < 0 or start " + from + " > original.length " + original.length);
            }
            if (from > to) {
                throw new IllegalArgumentException("start " + from + " > end " + to);
            }
            float[] copy = new float[to - from];
            System.arraycopy(original, from, copy, 0, Math.min(original.length, to) - from);
            result = copy;
        }
        return result;
    }

    /**
     * Copies the specified range of the array, padding with defaults (if necessary) so the copy has the length {@code to - from}.
     * For any indices that are valid in the copy but not the original, the copy will contain zeros.
     * Such indices will exist if and only if {@code to} is greater than the length of the original array.
     * <br/>
     * Patch code for supporting newer version of the API on older versions of Android OS.
     *
     * @param original  the array to be copied
     * @param from  the initial index of the range to be copied, inclusive
     * @param to  the final index of the range to be copied, exclusive
     * @return a copy of the given range of the original array, padded with zeros if needed
     * @throws ArrayIndexOutOfBoundsException if from is negative or greater than the length of original
     * @throws IllegalArgumentException if from is greater than to
     * @throws NullPointerException if original is null
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static double[] copyOfRange(double[] original, int from, int to) {
        double[] result;
        if (IS_AT_LEAST_GINGERBREAD) {
            result = Arrays.copyOfRange(original, from, to);
        } else {
        // patches the functionality for the methods which was introduced in API LEVEL 9
            if (original == null) {
                throw new NullPointerException();
            }
            if (from < 0 || from > original.length) {
                throw new ArrayIndexOutOfBoundsException("start " + from + " < 0 or start " + from + " > original.length " + original.length);
            }
            if (from > to) {
                throw new IllegalArgumentException("start " + from + " > end " + to);
            }
            double[] copy = new double[to - from];
            System.arraycopy(original, from, copy, 0, Math.min(original.length, to) - from);
            result = copy;
        }
        return result;
    }

    public static boolean isNullOrEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static String toColonHexString(byte[] block) {
        return toColonHexString(block, true);
    }

    public static String toColonHexString(byte[] block, boolean upperCase) {
        if(block != null){
            StringBuilder buf = new StringBuilder();
            char[] hexChars;
            if (upperCase) {
                hexChars = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
            } else {
                hexChars = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
            }

            int len = block.length;
            int high;
            int low;
            for (int i = 0; i < len; i++) {
                high = ((block[i] & 0xf0) >> 4);
                low = (block[i] & 0x0f);
                buf.append(hexChars[high]);
                buf.append(hexChars[low]);
                if (i < len -1){
                    buf.append(":");
                }
            }
            return buf.toString();
            }
        else{
            return null;
        }
    }

    public static String toLowerCaseHexString(byte[] bytes) {
        return toHexString(bytes, false);
    }

    public static String toUpperCaseHexString(byte[] bytes) {
        return toHexString(bytes, true);
    }

    public static String toHexString(byte[] bytes, boolean upperCase) {
        if(bytes != null){
            final char[] hexChars;
            if (upperCase) {
                hexChars = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
            } else {
                hexChars = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
            }
            int high, low;
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (int i=0; i < bytes.length; i++) {
                high = ((bytes[i] & 0xf0) >> 4);
                low = (bytes[i] & 0x0f);
                sb.append(hexChars[high]);
                sb.append(hexChars[low]);
            }
            return sb.toString();
        }else{
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static byte[] getUtf8Bytes(String s) {
        byte[] bytes;
        if (s == null) {
            bytes = null;
        } else {
            if (IS_AT_LEAST_GINGERBREAD) {
                bytes = s.getBytes(Constants.UTF8_CHARSET);
            } else {
                try {
                    bytes = s.getBytes("UTF8");
                } catch (UnsupportedEncodingException e) {
                    Log.e("Utils", "Failed to load UTF-8, using default!", e);
                    bytes = s.getBytes();
                }
            }
        }
        return bytes;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static String getStringFromUtf8(byte[] bytes) {
        String s;
        if (bytes == null) {
            s = null;
        } else {
            if (IS_AT_LEAST_GINGERBREAD) {
                s = new String(bytes, Constants.UTF8_CHARSET);
            } else {
                try {
                    s = new String(bytes, "UTF8");
                } catch (UnsupportedEncodingException e) {
                    Log.e("Utils", "Failed to load UTF-8, using default!", e);
                    s = new String(bytes);
                }
            }
        }
        return s;
    }

    public static void setDefaultTimeouts(URLConnection conn) {
        if (conn != null) {
            conn.setConnectTimeout(Constants.DEFAULT_CONNECT_TIMEOUT_MILLIS);
            conn.setReadTimeout(Constants.DEFAULT_READ_TIMEOUT_MILLIS);
        }
    }
}
