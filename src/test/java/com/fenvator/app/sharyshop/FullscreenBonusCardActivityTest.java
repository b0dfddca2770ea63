/*
 * Drives the full-screen bonus card screen through the bonus-card list of the main screen and
 * reads its codes back the way a scanner would. Cards are stored for the signed-up profile through
 * BonusCardManager, and the list is awaited until its rows exist; only then does a tap on a row
 * open the card screen. The EAN-13 bars are read off the canvas draw history and the QR code off
 * the image's pixels. A second test recreates the card screen and its edit screen and checks that
 * each still holds one child.
 */
package com.fenvator.app.sharyshop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvator.app.sharyshop.data.bonuscards.BonusCard;
import com.fenvator.app.sharyshop.data.bonuscards.BonusCardManager;
import com.fenvator.app.sharyshop.ui.CouponBarcodeView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.android.PlanarYUVLuminanceSource;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.EAN13Reader;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FullscreenBonusCardActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test reaches BonusCardManager and the service through
        // AppHost afresh rather than through what an earlier test left behind.
        AppHost.dropSingletons();
    }

    /** Reads back the code from the bars the view draws, module by module, as a till's scanner would. */
    private static String drawnEan13(CouponBarcodeView view) throws Exception {
        // The 640×480 bitmap only gives the canvas something to draw on; the bars are read from
        // the shadow's rectangle history, not from pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // the first rectangle is the white ground, one per module follows, with a quiet zone around
        BitArray row = new BitArray(drawn.getRectPaintHistoryCount() - 1 + 20);
        // Index 0 is skipped because it is the ground rectangle; rectangle i lands on bit i − 1 +
        // 10, and only black ones are set.
        for (int i = 1; i < drawn.getRectPaintHistoryCount(); i++)
            if (drawn.getDrawnRect(i).paint.getColor() == Color.BLACK)
                row.set(i - 1 + 10);
        // decodeRow throws when the bars don't form a valid EAN-13 code, which fails the test.
        return new EAN13Reader().decodeRow(0, row, null).getText();
    }

    /** Reads back the code from the QR image shown. */
    private static String shownQr(ImageView image) throws Exception {
        // Assumes the screen set a BitmapDrawable on the image view; any other drawable throws
        // ClassCastException here.
        Bitmap bmp = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int w = bmp.getWidth(), h = bmp.getHeight();
        byte[] luminance = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                luminance[x + y * w] = (byte) (bmp.getPixel(x, y) & 0xff);
        // The crop covers the whole bitmap, and false means the image is not mirrored.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(luminance, w, h, 0, 0, w, h, false)))).getText();
    }

    /**
     * Uses the profile id for every id-like argument, and makes the profile the only member of the
     * sharing list; position sets the order the list is expected to show.
     */
    private static BonusCard card(long me, String name, String type, String barcode, int position) {
        return new BonusCard(0L, me, null, me, name, "", type, barcode, position, new Date(),
                new ArrayList<>(List.of(me)), false, true);
    }

    /**
     * Passes the row as both position and id, so the list's click handler sees the same number
     * either way. It then returns the activity that main started in answer.
     */
    private static Activity tap(MainActivity main, ListView list, int row) throws Exception {
        list.performItemClick(list.getChildAt(row), row, row);
        return AppHost.next(main);
    }

    @Test
    public void theTillSeesEanBarsAndQrCodesAndAnInvalidCardShowsTheError() throws Exception {
        // The cards must belong to the account that is signed in, so its profile id is read back
        // from the service's state.
        MainActivity main = (MainActivity) AppHost.signUp("card.till@example.org", "secret1", "Till");
        long me = AppHost.service().state().account("card.till@example.org").profileId;
        BonusCardManager cards = BonusCardManager.getInstance(main);
        cards.storeBonusCard(card(me, "Bakery", "EAN_13", "4006381333931", 1));
        cards.storeBonusCard(card(me, "Museum", "QR_CODE", "MEMBER:4711 Ann", 2));
        // Differs from the Bakery code only in its last digit; tapping this card must show the
        // invalid-card toast instead of opening a screen.
        cards.storeBonusCard(card(me, "Broken", "EAN_13", "4006381333932", 3));
        final ListView list = ScreenSteps.<com.fenvator.app.sharyshop.fragments.BonusCardsListFragment>open(main, R.string.navigation_item_bonus_cards)
                .getView().findViewById(android.R.id.list);
        // The list fills in the background, and tap needs getChildAt to return real rows, so the
        // test waits for all three.
        AppHost.waitFor(() -> list.getChildCount() == 3);

        Activity till = tap(main, list, 0);
        assertEquals("Bakery", ((TextView) till.findViewById(R.id.textView_header)).getText().toString());
        assertEquals("4006381333931", drawnEan13((CouponBarcodeView) till.findViewById(R.id.barcodeView_bonus_card)));
        assertEquals("MEMBER:4711 Ann", shownQr((ImageView) tap(main, list, 1).findViewById(R.id.imageView_qr_code)));

        // Clears earlier toasts, so the toast checked below can only come from tapping the broken
        // card.
        ShadowToast.reset();
        tap(main, list, 2);
        assertEquals(main.getString(R.string.err_invalid_bonus_card), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCardAndItsEditScreenStayOneWhenTheDeviceTurns() throws Exception {
        MainActivity main = (MainActivity) AppHost.signUp("card.turn@example.org", "secret1", "Turn");
        long me = AppHost.service().state().account("card.turn@example.org").profileId;
        BonusCardManager.getInstance(main).storeBonusCard(card(me, "Bakery", "EAN_13", "4006381333931", 1));
        final ListView list = ScreenSteps.<com.fenvator.app.sharyshop.fragments.BonusCardsListFragment>open(main, R.string.navigation_item_bonus_cards)
                .getView().findViewById(android.R.id.list);
        AppHost.waitFor(() -> list.getChildCount() == 1);

        // Recreating the activity stands in for turning the device; the container must then still
        // hold exactly one child and not gain a second copy of its content.
        Activity till = AppHost.recreate(tap(main, list, 0));
        assertEquals(1, ((ViewGroup) till.findViewById(R.id.fullscreen_bonus_card)).getChildCount());
        till.findViewById(R.id.button_edit).performClick();
        // The edit screen opened from the card screen is recreated in the same way and must keep a
        // single child in the same container.
        Activity edit = AppHost.recreate(AppHost.next(till));
        assertEquals(1, ((ViewGroup) edit.findViewById(R.id.fullscreen_bonus_card)).getChildCount());
    }
}
