/*
 * Drives the Upgrade screen, opened through the timer's tab. IabHelper.grantForTest decides
 * whether a purchase of "premium4" succeeds, and Robolectric's account manager supplies the Google
 * accounts. Each opening sets up billing and queries the inventory, which shows a toast about the
 * Pro purchase and starts an account picker for a result. The tests check the toasts and dialogs
 * for missing accounts, unpaid purchases and granted ones. They also check that Pro is kept in two
 * places, "pv" in the TABATA_DATA preferences and Act1_Startup.proVersion, and that the screen's
 * texts and ad follow it.
 */
package ixbedor.net.tabatatimer;

import static ixbedor.net.tabatatimer.AppState.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import ixbedor.net.tabatatimer.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 10: the Upgrade screen and the purchase of the Pro version. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /**
     * The toast that the inventory query shows when it finds no Pro purchase.
     */
    private static final String NOT_PREMIUM = "Pro version bought: no";

    @Before
    public void fresh() throws Exception {
        AppState.reset();
    }

    private static Act96_Upgrade openUpgrade() throws Exception {
        // Opening through the timer's tab goes the same way as in the app, and clickOpens checks
        // the target screen.
        return AppState.clickOpens(AppState.openTimer().get(), R.id.button96, Act96_Upgrade.class);
    }

    private static void addAccount(String name) {
        // "com.google" is the account type given to every added account.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("TABATA_DATA", 0);
    }

    private static void assertLite(Act96_Upgrade upgrade) {
        // A Lite state must hold in both stores and show on screen, so each check reads all of
        // them.
        assertFalse(prefs().getBoolean("pv", false) || Act1_Startup.proVersion);
        assertEquals("Ad", text(upgrade, R.id.adView));
        assertEquals("Tabata Timer Lite 1.21", text(upgrade, R.id.headline));
        assertEquals(upgrade.getString(R.string.a96_02_01), text(upgrade, R.id.KeyUpgrade));
    }

    @Test
    public void liteSetupAndQueryFindNoPremiumAndTheAccountPickerOpens() throws Exception {
        Act96_Upgrade upgrade = openUpgrade();
        assertEquals(NOT_PREMIUM, ShadowToast.getTextOfLatestToast());
        assertLite(upgrade);
        // The picker is started for a result with request code 10 as soon as the screen opens,
        // before any click.
        assertEquals(10, shadowOf(upgrade).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void upgradeWithoutGoogleAccountNamesTheMissingAccount() throws Exception {
        Act96_Upgrade upgrade = openUpgrade();
        upgrade.findViewById(R.id.KeyUpgrade).performClick();
        // With no Google account the purchase stops with the inventory_text5 toast.
        assertEquals(upgrade.getString(R.string.inventory_text5), ShadowToast.getTextOfLatestToast());
        assertLite(upgrade);
    }

    @Test
    public void unpaidPurchaseLeavesTheAppLite() throws Exception {
        addAccount("sam@example.com");
        Act96_Upgrade upgrade = openUpgrade();
        upgrade.findViewById(R.id.KeyUpgrade).performClick();
        // Without grantForTest the purchase fails, with an error dialog whose text begins "Error:
        // Error purchasing".
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error: Error purchasing"));
        assertLite(upgrade);
    }

    @Test
    public void grantedPurchaseForThisAccountTurnsThePro() throws Exception {
        IabHelper.grantForTest("premium4");
        addAccount("sam@example.com");
        Act96_Upgrade upgrade = openUpgrade();
        upgrade.findViewById(R.id.KeyUpgrade).performClick();
        // Runs the work queued on the main looper so the purchase result has been handled before
        // Pro is checked.
        AppState.tick(0);
        // Pro must be both stored in the preferences and set in the static flag.
        assertTrue(prefs().getBoolean("pv", false) && Act1_Startup.proVersion);
        assertNull(upgrade.findViewById(R.id.adView));
        assertEquals(upgrade.getString(R.string.a96_01_01_b), text(upgrade, R.id.TextUpgrade));
        assertEquals(upgrade.getString(R.string.a96_02_01_b), text(upgrade, R.id.KeyUpgrade));
        assertEquals("Tabata Timer Pro 1.21", text(upgrade, R.id.headline));
    }

    @Test
    public void purchaseWhosePayloadNamesAnotherAccountIsRefused() throws Exception {
        IabHelper.grantForTest("premium4");
        addAccount("sam@example.com");
        openUpgrade().findViewById(R.id.KeyUpgrade).performClick();
        // Clearing the preferences removes the stored flag, so the next opening has only the query
        // to go by.
        prefs().edit().clear().commit();
        openUpgrade();
        // With the same account the query finds the purchase again.
        assertEquals("Pro version bought: yes", ShadowToast.getTextOfLatestToast());
        prefs().edit().clear().commit();
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).removeAllAccounts();
        addAccount("kim@example.com");
        Act96_Upgrade upgrade = openUpgrade();
        // Once only another account is present, the same purchase counts as not bought and the
        // screen stays Lite.
        assertEquals(NOT_PREMIUM, ShadowToast.getTextOfLatestToast());
        assertLite(upgrade);
    }

    @Test
    public void purchasesUpdatedBroadcastAndPickedAccountQueryAgain() throws Exception {
        Act96_Upgrade upgrade = openUpgrade();
        // Counts from the toasts already shown by the opening, so only the later ones are
        // measured.
        int toasts = ShadowToast.shownToastCount();
        upgrade.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        AppState.tick(0);
        // The purchases-updated broadcast makes the screen query again, which shows two more
        // toasts.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        shadowOf(upgrade).receiveResult(shadowOf(upgrade).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        // Returning the picker's result with RESULT_OK starts another query, with two more toasts.
        assertEquals(toasts + 4, ShadowToast.shownToastCount());
    }
}
