package com.fenvator.app.sharyshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenvator.app.sharyshop.fragments.ShoppingListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void aNamedProfileLandsOnTheShoppingList() throws Exception {
        Activity main = AppHost.signUp("gate@example.org", "secret1", "Gate");
        assertEquals(MainActivity.class, main.getClass());
        assertEquals("Gate", AppHost.service().state().account("gate@example.org").name);
        assertTrue(((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ShoppingListFragment);
    }
}
