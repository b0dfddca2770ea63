package com.fenvator.app.sharyshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.fenvator.app.sharyshop.data.users.Profile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webservice.WebServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private WebServiceStandIn service;

    @Before
    public void setUp() throws Exception {
        service = AppHost.service();
    }

    @Test
    public void newEmailCreatesTheAccountAndAsksForTheName() throws Exception {
        final Activity login = AppHost.next(AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)));
        assertEquals(LoginActivity.class, login.getClass());
        login.findViewById(R.id.button_signin_own).performClick();
        ((EditText) login.findViewById(R.id.editText_email)).setText("new@example.org");
        ((EditText) login.findViewById(R.id.editText_pass)).setText("secret1");
        ((LoginActivity) login).performLogin(null);
        AppHost.waitFor(() -> login.isFinishing());

        Activity next = AppHost.next(login);
        assertEquals(SetUserNameImageActivity.class, next.getClass());
        assertNotNull(service.state().account("new@example.org"));
        assertEquals("new@example.org", Profile.loadFromPreferences(next).email);
    }
}
