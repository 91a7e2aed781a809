/*
 * Builds one advertisement entity for each ordinal in the "products" extra, in the order given,
 * and shows them as cards in a cyclic pager with dots. The inner adapter reads the activity's list
 * by position. Tapping a card calls openStorePage, which opens a web address directly or builds a
 * store link from a package name. Without the extra the list stays empty and the pager has no
 * cards. A repeated ordinal gives a repeated card.
 */
package com.obtazo.uicommon.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.commonandroid.R;
import com.obtazo.uicommon.customcontroller.CyclicPagerAdapter;
import com.obtazo.uicommon.customcontroller.CyclicViewPager;
import com.obtazo.uicommon.customcontroller.DotIndicator;
import com.obtazo.uicommon.customcontroller.NeroAdvertisement.NeroAdvEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Cards for other products, one per use case given in "products" (UserCase ordinals); "AppName"
 * is the app that shows them. Tapping a card opens the product's store page.
 */
public class ExploreNeroProductsActivity extends BaseActivity {
    public static final String EXTRA_APP_NAME = "AppName";
    public static final String EXTRA_PRODUCTS = "products";

    /**
     * Filled once in setupLayout before the adapter is attached. After that the adapter only reads
     * it.
     */
    private final List<NeroAdvEntity> mProducts = new ArrayList<>();

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_explore_products);

        // This is null when the extra is missing, and it is passed on unchanged to every entity.
        String appName = getIntent().getStringExtra(EXTRA_APP_NAME);
        ArrayList<Integer> products = getIntent().getIntegerArrayListExtra(EXTRA_PRODUCTS);
        if (products != null) {
            for (Integer product : products) {
                mProducts.add(NeroAdvEntity.createNeroAdvertisement(this,
                        NeroAdvEntity.UserCase.fromInt(product), appName));
            }
        }

        CyclicViewPager viewPager = (CyclicViewPager) findViewById(R.id.explore_pager);
        viewPager.setDotIndicator((DotIndicator) findViewById(R.id.explore_dots));
        ProductPagerAdapter adapter = new ProductPagerAdapter();
        viewPager.setAdapter(adapter);
        // The pager gives the dots their count itself; this refreshes its pages.
        adapter.notifyDataSetChanged();
    }

    /**
     * A package name opens the store app, falling back to the store's web page; anything else is
     * a web address and opens as it is.
     */
    void openStorePage(NeroAdvEntity product) {
        String target = product.getPackageName();
        // An entity may carry a full web address in place of a package name. Any app that handles
        // ACTION_VIEW for that address opens it.
        if (target.startsWith("http://") || target.startsWith("https://")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
            return;
        }
        // Example: package "com.example.app", sourceApp "A" and targetApp "B" give
        // "?id=com.example.app&referrer=utm_source=A&utm_campaign=B". The same query is used for
        // the market: URI and for the web fallback.
        String query = "?id=" + target + "&referrer=utm_source=" + product.sourceApp
                + "&utm_campaign=" + product.targetApp;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details" + query)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details" + query)));
        }
    }

    /**
     * The position given to instantiateRealItem is used directly as an index into mProducts, so it
     * must lie between 0 and getRealCount() - 1.
     */
    private class ProductPagerAdapter extends CyclicPagerAdapter {
        @Override
        public int getRealCount() {
            return mProducts.size();
        }

        @Override
        public Object instantiateRealItem(ViewGroup container, int position) {
            final NeroAdvEntity product = mProducts.get(position);
            View card = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.explore_product_card, container, false);
            ((ImageView) card.findViewById(R.id.explore_card_image)).setImageResource(product.getResID());
            TextView description = (TextView) card.findViewById(R.id.explore_card_description);
            description.setText(product.getDescription());
            // Each entity chooses whether its description is left-aligned or centred.
            description.setGravity(product.getIsDescriptionAlignLeft() ? Gravity.START : Gravity.CENTER_HORIZONTAL);
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openStorePage(product);
                }
            });
            container.addView(card);
            // The card view is both added to the container and returned as the page object.
            return card;
        }
    }
}
