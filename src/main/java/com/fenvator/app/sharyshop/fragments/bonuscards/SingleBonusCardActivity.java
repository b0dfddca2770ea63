/*
 * Declares one callback through which a host is handed a BonusCard to reload.
 */
package com.fenvator.app.sharyshop.fragments.bonuscards;

import com.fenvator.app.sharyshop.data.bonuscards.BonusCard;

public interface SingleBonusCardActivity {
	void reloadBonusCard(BonusCard bonusCard);
}
