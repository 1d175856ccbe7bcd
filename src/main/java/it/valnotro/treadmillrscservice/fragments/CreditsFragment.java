/*
 * Shows the app's build version and whether the "full_version" in-app product is owned, and lets
 * the user buy it. When the view is created, the purchased-date panel and the purchase-button
 * panel both start hidden. A BillingManager query then shows one of them: the button when no
 * purchase comes back, or the purchase date otherwise. Tapping the button starts a purchase
 * through a new BillingManager. A completed purchase swaps the panels the same way, while pending,
 * canceled and failed results only show a short toast. The three view fields are set in
 * onCreateView before either billing call is made, and both callbacks read them.
 */
package it.valnotro.treadmillrscservice.fragments;

import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;

import it.valnotro.treadmillrscservice.R;
import it.valnotro.treadmillrscservice.interfaces.PurchaseInAppProductListener;
import it.valnotro.treadmillrscservice.interfaces.QueryProductPurchasedListener;
import it.valnotro.treadmillrscservice.util.BillingManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CreditsFragment extends Fragment {

    /**
     * Views looked up in onCreateView; the query callback and the purchase callbacks use them to
     * switch between the purchased panel and the purchase button.
     */
    LinearLayout mLayoutPurchased;
    LinearLayout mLayoutPurchaseButton;
    TextView mTextPurchasedDate;

    /**
     * Buys the same "full_version" product that onCreateView queries, and maps each outcome the
     * listener reports onto the screen.
     */
    private final OnClickListener mPurchaseButtonListener = new OnClickListener() {
        public void onClick(View v) {
            BillingManager billingManager = new BillingManager();
            billingManager.purchaseInAppProduct(getActivity(), "full_version",
                    new PurchaseInAppProductListener() {
                        @Override
                        public void onPurchaseInAppProductCompleted(final Purchase purchase) {
                            // A completed purchase does what a found purchase does in the query
                            // callback: it hides the button panel and shows the purchase time.
                            mLayoutPurchaseButton.setVisibility(View.GONE);
                            // getPurchaseTime gives milliseconds since the epoch, which Date takes
                            // directly; the formatter uses the default locale and its default date
                            // and time styles.
                            DateFormat sdf = SimpleDateFormat.getDateTimeInstance();
                            mTextPurchasedDate.setText(sdf.format(new Date(purchase.getPurchaseTime())));
                            mLayoutPurchased.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onPurchaseInAppProductPending() {
                            // The fragment can be detached before the billing result arrives, and
                            // then getActivity returns null and no toast is shown. Otherwise the
                            // toast is posted to the activity's UI thread.
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), R.string.billingPurchasePending, Toast.LENGTH_SHORT).show();
                                    }
                                });
                        }

                        @Override
                        public void onPurchaseInAppProductCanceled() {
                            // Same detached-fragment guard as the pending case, showing the
                            // canceled message.
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), R.string.billingPurchaseCanceled, Toast.LENGTH_SHORT).show();
                                    }
                                });
                        }

                        @Override
                        public void onPurchaseInAppProductFailedGeneric() {
                            // Same guard again, for any failure that is not a cancel.
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), R.string.billingPurchaseFailed, Toast.LENGTH_SHORT).show();
                                    }
                                });
                        }

                    });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_credits, container, false);
        TextView textView;

        try {
            // Reads the installed package's versionName for the build label. If the lookup throws
            // NameNotFoundException, the label keeps its text from the layout.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            textView = (TextView) view.findViewById(R.id.text_build);
            textView.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }

        mLayoutPurchased = (LinearLayout) view.findViewById(R.id.layout_purchased);
        mLayoutPurchaseButton = (LinearLayout) view.findViewById(R.id.layout_purchaseButton);
        mTextPurchasedDate = (TextView) view.findViewById(R.id.label_purchasedDate);
        // Both panels start hidden, so nothing about ownership shows until the query callback
        // makes one of them visible.
        mLayoutPurchased.setVisibility(View.GONE);
        mLayoutPurchaseButton.setVisibility(View.GONE);

        Button button = (Button) view.findViewById(R.id.button_purchase);
        button.setOnClickListener(mPurchaseButtonListener);

        BillingManager billingManager = new BillingManager();
        billingManager.queryProductPurchased(getActivity(), "full_version", new QueryProductPurchasedListener() {
            @Override
            public void onQueryProductPurchasedCompleted(Purchase purchase) {
                // A null purchase means the product is not owned, so only the purchase button is
                // offered.
                if(purchase == null) {
                    mLayoutPurchaseButton.setVisibility(View.VISIBLE);
                } else {
                    DateFormat sdf = SimpleDateFormat.getDateTimeInstance();
                    mTextPurchasedDate.setText(sdf.format(new Date(purchase.getPurchaseTime())));
                    mLayoutPurchased.setVisibility(View.VISIBLE);
                }
            }
        });

        return view;
    }
}
