package com.fenvator.app.sharyshop.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that offers BACK presses to a listener before the input method gets them.
 */
public class BackButtonEditText extends EditText {

    private OnBackButtonListener backButtonListener;

    public BackButtonEditText(Context context) {
        super(context);
    }

    public BackButtonEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackButtonEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public OnBackButtonListener getBackButtonListener() {
        return backButtonListener;
    }

    public void setBackButtonListener(OnBackButtonListener backButtonListener) {
        this.backButtonListener = backButtonListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // onKeyPreIme runs before the IME sees the key, so BACK can be caught while the soft
        // keyboard is open. The listener hears the release only, once per press. The key is
        // consumed only when a listener is set and returns true. Otherwise default handling applies.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP &&
                backButtonListener != null && backButtonListener.onBackClickedInEditText(this))
            return true;
        else
            return super.onKeyPreIme(keyCode, event);
    }

    public interface OnBackButtonListener {

        /**
         * Called when the user presses the BACK button on the text input.
         * @return Whether or not to suppress other events for this click.
         */
        boolean onBackClickedInEditText(EditText editText);
    }
}
