// Stand-in for the Facebook SDK 3.x class com.facebook.widget.LoginButton: a plain Button written
// from LoginActivity's calls. A tap calls the app's click listener, then opens the active session
// for reading (see com.facebook.Session, the stand-in).
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

public class LoginButton extends Button {
    private OnClickListener appListener;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appListener != null) {
                    appListener.onClick(v);
                }
                Session session = Session.getActiveSession();
                if (session != null) {
                    session.openForRead();
                }
            }
        });
    }

    /** The stand-in session grants everything, so the permissions are not kept. */
    public void setReadPermissions(String... permissions) {
    }

    /** The listener is called on a tap as well as the button's own login action. */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        appListener = listener;
    }
}
