package com.fenvator.app.sharyshop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.Toast;

import com.fenvator.app.sharyshop.data.bonuscards.BonusCard;
import com.fenvator.app.sharyshop.fragments.bonuscards.ShowBonusCardFragment;
import com.fenvator.app.sharyshop.fragments.bonuscards.SingleBonusCardActivity;
import com.fenvator.app.sharyshop.utils.tracking.TrackedActionBarActivity;

public class FullscreenBonusCardActivity extends TrackedActionBarActivity implements SingleBonusCardActivity {
    /**
     * The key is prefixed with the class name so it cannot clash with extras that other components
     * put on the same intent.
     */
    public static final String EXTRA_BONUS_CARD = FullscreenBonusCardActivity.class.getName() + ".bonus_card";

    ShowBonusCardFragment showBonusCardFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide the action bar - it is just an overlay
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        // set the layout of the activity
        setContentView(R.layout.activity_bonus_card_fullscreen);

        // Get the bonus card to be shown and create the dialog
        Intent intent = getIntent();
        BonusCard bonusCard = intent.getParcelableExtra(EXTRA_BONUS_CARD);
        // A missing or unreadable card extra ends the screen right away with a toast, so the
        // fragment field stays null. A recreated screen gets its fragment back from the saved state.
        if (bonusCard == null) {
            Toast.makeText(this, R.string.err_invalid_bonus_card, Toast.LENGTH_SHORT).show();
            finish();
        } else if (savedInstanceState == null) {
            // First, create the fragment that contains the bonus card
            showBonusCardFragment = new ShowBonusCardFragment();
            Bundle args = new Bundle();
            args.putParcelable(ShowBonusCardFragment.ARG_BONUS_CARD, bonusCard);
            showBonusCardFragment.setArguments(args);
            // Now add it our activity layout
            getSupportFragmentManager().beginTransaction().add(R.id.fullscreen_bonus_card, showBonusCardFragment).commit();
        }
    }

    /**
     * A null card closes the screen. Otherwise a new fragment is built, because the card reaches
     * the fragment only through its arguments, and it replaces the old one in the same container.
     */
    @Override
    public void reloadBonusCard(BonusCard newBonusCard) {
        if (newBonusCard == null) {
            finish();
        } else {
            // Let's update our bound bonus card
            showBonusCardFragment = new ShowBonusCardFragment();
            Bundle args = new Bundle();
            args.putParcelable(ShowBonusCardFragment.ARG_BONUS_CARD, newBonusCard);
            showBonusCardFragment.setArguments(args);
            // Now replace it our activity layout
            getSupportFragmentManager().beginTransaction().replace(R.id.fullscreen_bonus_card, showBonusCardFragment).commit();
        }
    }
}
