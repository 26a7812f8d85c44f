/*
 * Checks, through the running activity, how the menu, the settings screen, the back key, billing
 * and the kiosk handle act on the app's stored settings and on what is shown. Each test sets
 * preferences or app flags before start(), drives the screen with menu clicks, button clicks or
 * back presses, and reads the result from the latest dialog message, the shown fragment, the
 * visible menu and the app object. Some tests call start() a second time to see what a later start
 * makes of the saved settings.
 */
package com.selneno.warp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.selneno.billing.BillingHelper;
import com.selneno.warp.ui.AppMain;
import com.selneno.warp.ui.SettingsFragment;
import com.selneno.warp.ui.WebFragment;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppWiringTest extends AppTestSupport
{
    @Test
    public void aboutShowsTheVersionAndThePrintCount()
    {
        // The print count is put in the "MBP" preferences under "PO" before start, so the About
        // message reports 7.
        app.getSharedPreferences("MBP", 0).edit().putInt("PO", 7).apply();
        start();
        clickMenu(R.id.About);
        // The version and the print count are joined by one blank line.
        assertEquals("App version : 1.5.4\n\nNo of prints : 7", latestMessage());
    }

    /**
     * idle() runs before the caller reads the latest message, since screen events can be posted to
     * the main thread rather than delivered at once.
     */
    private void typeHomeAndSet(String text)
    {
        ((EditText) activity.findViewById(R.id.etHomePage)).setText(text);
        activity.findViewById(R.id.btnSetHomePage).performClick();
        idle();
    }

    @Test
    public void setHomeChecksTheUrlAndRestartsOnIt()
    {
        start();
        clickMenu(R.id.set_home);
        assertTrue(shownFragment() instanceof SettingsFragment);

        // An empty field and text that is not a URL are each refused, and each gets its own
        // message.
        typeHomeAndSet("");
        assertEquals(activity.getString(R.string.blank_homepage), latestMessage());
        typeHomeAndSet("not a url");
        assertEquals(activity.getString(R.string.invalid_url), latestMessage());

        // A valid URL is not stored yet; it is stored only when the confirmation's positive button
        // is pressed.
        typeHomeAndSet("https://shop.example/kiosk");
        assertEquals("Confirm home page to be set : https://shop.example/kiosk", latestMessage());
        clickButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://shop.example/kiosk", app.getHomeUrl());
        // Confirming finishes the activity and starts AppMain again, so the next start opens on
        // the new home page.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppMain.class.getName(), restart.getComponent().getClassName());

        start();
        assertEquals("https://shop.example/kiosk", webView().getLastLoadedUrl());
    }

    @Test
    public void settingsCheckboxesAreSavedAndCancelReturnsToThePage()
    {
        start();
        clickMenu(R.id.set_home);
        // All four boxes start checked. Each click unchecks its box and the matching app flag
        // reads false at once, without pressing any save button.
        for (int id : new int[] { R.id.cbAllowBack, R.id.cbAllowRefresh, R.id.cbFullScreen, R.id.cbSoftExit })
        {
            CheckBox box = activity.findViewById(id);
            assertTrue(box.isChecked());
            box.performClick();
        }
        assertFalse(app.isAlwaysBack());
        assertFalse(app.isAlwaysReload());
        assertFalse(app.isKiosk());
        assertFalse(app.isSoftExit());

        // Cancel goes back to the page. With reload turned off the menu drops Reload, while Go
        // home stays.
        activity.findViewById(R.id.btnCancel).performClick();
        idle();
        assertTrue(shownFragment() instanceof WebFragment);
        assertFalse(visibleMenu().contains("Reload"));
        assertTrue(visibleMenu().contains("Go home"));

        // With full screen unchecked, the next start has a title bar again. The kiosk handle test
        // shows that a start with the default settings has none.
        start();
        assertNotNull("no kiosk: the title bar is back", activity.getActionBar());
    }

    @Test
    public void backOnSettingsReturnsToThePage()
    {
        start();
        clickMenu(R.id.set_home);
        // Back on the settings screen returns to the page instead of offering the exit.
        pressBack();
        assertTrue(shownFragment() instanceof WebFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backGoesBackInThePageWhenAllowed()
    {
        start();
        // With the default settings, back steps the web view back once when it can go back, and
        // the activity stays open.
        webView().setCanGoBack(true);
        pressBack();
        assertEquals(1, webView().getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backExitsStraightAwayWithSoftExit()
    {
        // With going back off, back ignores the web history. Soft exit is on by default, so the
        // activity finishes without asking.
        app.setAlwaysBack(false);
        start();
        webView().setCanGoBack(true);
        pressBack();
        assertEquals(0, webView().getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAsksBeforeExitingWithoutSoftExit()
    {
        // Without soft exit, back asks with the exit_app message. The negative button keeps the
        // activity and the positive one finishes it.
        app.setSoftExit(false);
        start();
        pressBack();
        assertEquals(activity.getString(R.string.exit_app), latestMessage());
        clickButton(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        pressBack();
        clickButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goPremiumBuysNothingWithoutAStoreAndAHandedInPurchaseMakesThePremium() throws Exception
    {
        start();
        // The helper is read by reflection. It reports BILLING_UNAVAILABLE here, so Go premium
        // buys nothing.
        BillingHelper billing = ReflectionHelpers.getField(activity, "billingHelper");
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, billing.getResponseCode());
        clickMenu(R.id.go_premium);
        assertFalse(app.isPremium());

        // A purchase for the premium product, in the JSON form the Purchase constructor parses, is
        // handed straight to onPurchasesUpdated. It grants premium, shows the thanks message and
        // removes Go premium from the menu.
        Purchase purchase = new Purchase("{\"productId\":\"warp.browser.premium.print\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token\"}", "signature");
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        idle();
        assertTrue(app.isPremium());
        assertEquals(activity.getString(R.string.thanks_for_purchase), latestMessage());
        assertFalse(visibleMenu().contains("Go premium"));
    }

    @Test
    public void kioskHandleOpensTheOptionsMenu()
    {
        start();
        // A default start has no action bar, and the handle added by SpringActionBarMover is the
        // content's last child.
        assertNull(activity.getActionBar());
        ViewGroup content = activity.findViewById(android.R.id.content);
        View handle = content.getChildAt(content.getChildCount() - 1);
        // DOWN and UP at the same point give a pull of 0, which is under a quarter of the handle's
        // height, so the handle takes it as a tap and opens the options menu.
        long now = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 5, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 5, 0));
        idle();
        // The open state is read from the window's panel 0, the options panel, through reflection.
        Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(boolean.class, false));
        assertTrue(ReflectionHelpers.<Boolean>getField(panel, "isOpen"));
    }
}
