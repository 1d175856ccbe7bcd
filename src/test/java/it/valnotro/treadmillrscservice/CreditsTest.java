/*
 * Tests the Credits screen, item 3 of ServicePage's menu, against billing answers preset on
 * BillingClient: an owned purchase decides what the screen shows when it opens, and a flow outcome
 * decides what happens after the purchase button is clicked. Each case checks the visible layouts,
 * the purchase date or the latest toast.
 */
package it.valnotro.treadmillrscservice;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CreditsTest extends AppTest {

    /**
     * A fixed purchase time, formatted by purchaseDate with the same default date-time format the
     * screen is expected to use.
     */
    private static final long PURCHASE_TIME = 1780000000000L;

    private Activity openCredits() {
        Activity credits = openFromMenu(3);
        // Runs the queued main-thread work so that the ownership answer has reached the screen
        // before anything is checked.
        idle();
        return credits;
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String purchaseDate() {
        return SimpleDateFormat.getDateTimeInstance().format(new Date(PURCHASE_TIME));
    }

    @Test
    public void creditsOfferThePurchaseOrShowTheDateItWasMade() {
        startServicePage();
        Activity credits = openCredits();
        assertEquals("1.0", text(credits, R.id.text_build));
        assertEquals(View.VISIBLE, visibility(credits, R.id.layout_purchaseButton));
        assertEquals(View.GONE, visibility(credits, R.id.layout_purchased));

        // The ownership answer is read when Credits opens, so the screen is opened a second time
        // to see the owned state.
        BillingClient.setOwnedPurchases(new Purchase("full_version", PURCHASE_TIME, Purchase.PurchaseState.PURCHASED, true));
        credits = openCredits();
        assertEquals(View.GONE, visibility(credits, R.id.layout_purchaseButton));
        assertEquals(View.VISIBLE, visibility(credits, R.id.layout_purchased));
        assertEquals(purchaseDate(), text(credits, R.id.label_purchasedDate));
    }

    @Test
    public void aCompletedPurchaseShowsItsDateAndUnlocksTheService() {
        // Set before the page starts, so the click below completes the flow with a paid purchase.
        BillingClient.setFlowOutcome(BillingClient.BillingResponseCode.OK,
                new Purchase("full_version", PURCHASE_TIME, Purchase.PurchaseState.PURCHASED, false));
        startServicePage();
        Activity credits = openCredits();
        credits.findViewById(R.id.button_purchase).performClick();
        idle();
        assertEquals(View.GONE, visibility(credits, R.id.layout_purchaseButton));
        assertEquals(purchaseDate(), text(credits, R.id.label_purchasedDate));

        // Back on the service screen, which shows the free-version message only when it is not owned
        prefs().edit().putFloat("beltLengthValue", 3f).commit();
        addSensors(android.hardware.Sensor.TYPE_MAGNETIC_FIELD);
        // Stop then start runs onStop and onStart again, and onStart puts a fresh service fragment
        // on screen that reads the current state.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(View.GONE, page.findViewById(R.id.text_noLicense).getVisibility());
    }

    @Test
    public void pendingCancelledAndFailedPurchasesShowTheirToast() {
        startServicePage();
        Activity credits = openCredits();
        // OK with a PENDING purchase takes BillingManager's pending branch.
        BillingClient.setFlowOutcome(BillingClient.BillingResponseCode.OK,
                new Purchase("full_version", PURCHASE_TIME, Purchase.PurchaseState.PENDING, false));
        credits.findViewById(R.id.button_purchase).performClick();
        idle();
        assertEquals("The purchase is pending", ShadowToast.getTextOfLatestToast());

        // USER_CANCELED is reported as a cancellation whatever the purchase list holds, so null is
        // enough here.
        BillingClient.setFlowOutcome(BillingClient.BillingResponseCode.USER_CANCELED, null);
        credits.findViewById(R.id.button_purchase).performClick();
        idle();
        assertEquals("The purchase was cancelled", ShadowToast.getTextOfLatestToast());

        // The stand-in's own answer: no store, so the flow does not complete
        BillingClient.reset();
        credits.findViewById(R.id.button_purchase).performClick();
        idle();
        assertEquals("The purchase failed", ShadowToast.getTextOfLatestToast());
        // After the failure, the purchased layout must still be hidden.
        assertEquals(View.GONE, visibility(credits, R.id.layout_purchased));
    }
}
