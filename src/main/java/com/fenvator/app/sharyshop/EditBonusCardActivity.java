package com.fenvator.app.sharyshop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.Toast;

import com.fenvator.app.sharyshop.data.bonuscards.BonusCard;
import com.fenvator.app.sharyshop.fragments.bonuscards.EditBonusCardDialogFragment;
import com.fenvator.app.sharyshop.fragments.bonuscards.SingleBonusCardActivity;
import com.fenvator.app.sharyshop.utils.tracking.TrackedActionBarActivity;

public class EditBonusCardActivity extends TrackedActionBarActivity implements SingleBonusCardActivity {
    /**
     * The key is prefixed with the class name so it cannot clash with extras that other components
     * put on the same intent.
     */
    public static final String EXTRA_BONUS_CARD = EditBonusCardActivity.class.getName() + ".bonus_card";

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
        // A missing or unreadable card extra ends the screen right away with a toast; no fragment
        // is added. A recreated screen gets its fragment back from the saved state.
        if (bonusCard == null) {
            Toast.makeText(this, R.string.err_invalid_bonus_card, Toast.LENGTH_SHORT).show();
            finish();
        } else if (savedInstanceState == null) {
            // First, create the fragment that contains the bonus card
            EditBonusCardDialogFragment dlgFragment = new EditBonusCardDialogFragment();
            Bundle args = new Bundle();
            args.putParcelable(EditBonusCardDialogFragment.ARG_BONUS_CARD, bonusCard);
            dlgFragment.setArguments(args);
            // Now add it our activity layout
            getSupportFragmentManager().beginTransaction().add(R.id.fullscreen_bonus_card, dlgFragment).commit();
        }
    }

    /**
     * The new card is ignored here. CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity
     * below this one, which gets the intent through onNewIntent instead of being recreated, and
     * closes this screen.
     */
    @Override
    public void reloadBonusCard(BonusCard newBonusCard) {
        // We simply go back to the main activity
        Intent intent = new Intent(this, MainActivity.class);
        // Close all activities above the main activity, and reuse it if it is already on top
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
