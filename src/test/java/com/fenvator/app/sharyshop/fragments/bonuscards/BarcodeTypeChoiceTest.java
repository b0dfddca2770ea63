/*
 * Checks how a card's barcode type is chosen. The edit screen picks EAN_8, EAN_13 or CODE_128 as a
 * code is typed. Given no type or an unknown type, CouponBarcodeView draws a code like EAN_13 when
 * it passes as one, and like CODE_128 otherwise.
 */
package com.fenvator.app.sharyshop.fragments.bonuscards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.fenvator.app.sharyshop.AppHost;
import com.fenvator.app.sharyshop.EditBonusCardActivity;
import com.fenvator.app.sharyshop.R;
import com.fenvator.app.sharyshop.data.bonuscards.BonusCard;
import com.fenvator.app.sharyshop.ui.CouponBarcodeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTypeChoiceTest {

    @Before
    public void setUp() throws Exception {
        AppHost.dropSingletons();
    }

    @Test
    public void aTypedCodeIsAnEanWhenItPassesTheCheckElseCode128() throws Exception {
        BonusCard card = new BonusCard(1L, 7L, 3L, 7L, "Shop", "", "EAN_13", "", 1, new Date(),
                new ArrayList<>(List.of(7L)), false, false);
        // Starts the edit activity with the card as an extra. The dialog fragment sits in
        // fullscreen_bonus_card, and its barcode field is on the activity.
        FragmentActivity screen = (FragmentActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), EditBonusCardActivity.class)
                .putExtra(EditBonusCardActivity.EXTRA_BONUS_CARD, card));
        EditBonusCardDialogFragment dialog = (EditBonusCardDialogFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fullscreen_bonus_card);
        EditText code = screen.findViewById(R.id.editText_bonus_card_barcode);
        // a valid EAN-13 and a code of letters are in the card list's test
        String[][] cases = {{"73513537", "EAN_8"}, {"4006381333932", "CODE_128"}, {"4006381333931", "EAN_13"}};
        // Each case only sets the text and then reads the type the dialog chose, with the code as
        // the assertion message. The second code differs from the valid third one only in its last
        // digit and gets CODE_128.
        for (String[] c : cases) {
            code.setText(c[0]);
            assertEquals(c[0], c[1], dialog.bonusCardBarcodeType);
        }
    }

    /** The modules the view draws, black as 1. */
    private static String bars(String code, String type) {
        CouponBarcodeView view = new CouponBarcodeView(RuntimeEnvironment.getApplication());
        view.setBarcodeString(code, type);
        view.layout(0, 0, 640, 480);
        Canvas canvas = new Canvas(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        StringBuilder r = new StringBuilder();
        // Skips the first recorded rectangle and turns each later one into a digit: 1 for black, 0
        // for any other colour.
        for (int i = 1; i < drawn.getRectPaintHistoryCount(); i++)
            r.append(drawn.getDrawnRect(i).paint.getColor() == Color.BLACK ? '1' : '0');
        return r.toString();
    }

    @Test
    public void aCardWithoutKnownTypeIsDrawnAsEan13WhenValidElseCode128() {
        // 95 modules is the width of an EAN-13 symbol, so a code with a null type was drawn as
        // EAN-13.
        assertEquals(95, bars("4006381333931", null).length());
        assertEquals(bars("4006381333931", "EAN_13"), bars("4006381333931", null));
        assertEquals(bars("4006381333932", "CODE_128"), bars("4006381333932", "NO_SUCH_TYPE"));
        // setBarcodeString reports false when the code does not fit the type asked for; a 13-digit
        // code is not EAN_8.
        assertFalse(new CouponBarcodeView(RuntimeEnvironment.getApplication()).setBarcodeString("4006381333931", "EAN_8"));
    }
}
