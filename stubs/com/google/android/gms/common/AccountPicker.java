// Stand-in for Google Play services' com.google.android.gms.common.AccountPicker: a plain
// replacement. Its intent carries the action "com.google.android.gms.common.account.CHOOSE_ACCOUNT";
// whoever answers it returns the chosen account name as AccountManager.KEY_ACCOUNT_NAME.
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class AccountPicker {
    public static Intent newChooseAccountIntent(Account selectedAccount,
            ArrayList<Account> allowableAccounts, String[] allowableAccountTypes,
            boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures,
            Bundle addAccountOptions) {
        return new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
    }
}
