/*
 * Runs a four-page introduction in a ViewPager2 whose fragments come from IntroPageFactory by
 * position. It also builds a row of ImageView dots whose view IDs equal the page index.
 * currentPage is shared by the page callback and the Next button: selecting a page sets every dot
 * inactive and then marks the selected one, and Next moves forward until the last page and then
 * finishes. Setting up the views stores intro_displayed so the launch screen stops opening this
 * screen. A static instance and a local broadcast receiver let other code reach or close it, and
 * both are released in onDestroy.
 */
package com.landavik.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.alert.LocaleHelper;
import app.alert.LogFacade;
import app.prefs.PreferenceStore;
import fragments.IntroPageFactory;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landavik.R;

import androidx.core.content.res.ResourcesCompat;

public class IntroductionActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Index of the shown page, from 0 to 3, updated by onPageSelected and by the Next button.
     */
    private int currentPage = 0;
    private ViewPager2 viewPager;
    private Button closeButton;
    private ImageButton nextButton;
    private LinearLayout pageIndicator;
    private RecyclerView.Adapter pagerAdapter;
    /**
     * Only the length of this array is used, as the count of pages and indicator dots.
     */
    private String[] introPages = {"intro_1", "intro_2", "intro_3","intro_4"};


    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null when no intro screen
     * exists.
     */
    private static IntroductionActivity instance;
    private BroadcastReceiver closeReceiver;

    public static IntroductionActivity getInstance() {
        return instance;
    }

    private void setupViews() {
        viewPager = findViewById(R.id.applicationTutorialViewPagerId);
        nextButton = findViewById(R.id.nextAndCloseBtnId);
        closeButton = findViewById(R.id.tutorialCloseBtnId);
        pageIndicator = findViewById(R.id.pagengIndicatorId);

        findViewById(R.id.introLayout).setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        viewPager.setVisibility(View.VISIBLE);
        pageIndicator.setVisibility(View.VISIBLE);
        // The dots are added before the adapter is attached, so they already exist when
        // onPageSelected looks them up by ID.
        addPageIndicators(introPages.length);
        pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager(), getLifecycle());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPage);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                //NO-OP
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //NO-OP
            }

            @Override
            public void onPageSelected(int position) {
                resetPageIndicators(introPages.length);
                // The lookup by position works because addPageIndicators gives each dot its index
                // as its view ID.
                ImageView pageIndicatorView = pageIndicator.findViewById(position);
                pageIndicatorView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.navigation_active, null));
                currentPage = position;
            }

        });
        // Written as soon as the views are set up, so the intro counts as shown even if the user
        // leaves on the first page.
        PreferenceStore.putBoolean(this,"intro_displayed", true);
    }

    /**
     * Any local broadcast with action "ACTION_CLOSED_ACTIVITY_RECIEVED" finishes this screen; the
     * receiver is kept in a field so onDestroy can unregister the same object.
     */
    private void registerCloseReceiver() {
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_CLOSED_ACTIVITY_RECIEVED");
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, intentFilter);
    }

    private class IntroPagerAdapter extends FragmentStateAdapter {
        public IntroPagerAdapter(FragmentManager fm, Lifecycle lifecycle) {
            super(fm, lifecycle);
        }

        @Override
        public Fragment createFragment(int position) {
            return IntroPageFactory.create(position);
        }

        @Override
        public int getItemCount() {
            return introPages.length;
        }
    }

    public static void setInstance(IntroductionActivity instance) {
        IntroductionActivity.instance = instance;
    }

    /**
     * Example with currentPage 0 and four pages: dot 0 gets the active drawable and dots 1 to 3
     * get the inactive one, each with 15 px of right padding and its index as its ID.
     */
    public void addPageIndicators(int numberOfPages) {
        for (int i = 0; i < numberOfPages; i++) {
            ImageView imageView = new ImageView(this);
            if (i == currentPage)
                imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.navigation_active, null));
            else
                imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.navigation_inactive, null));

            imageView.setPadding(0, 0, 15, 0);
            imageView.setId(i);
            pageIndicator.addView(imageView);
        }
    }

    /**
     * Precondition: addPageIndicators has already created dots with IDs 0 through numberOfPages −
     * 1, since each lookup here is used without a null check.
     */
    public void resetPageIndicators(int numberOfPages) {
        for (int i = 0; i < numberOfPages; i++) {
            ImageView imageView = pageIndicator.findViewById(i);
            imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.navigation_inactive, null));
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tutorialCloseBtnId:
                // finish does not end this method; the break keeps the next case from moving the pager
                // forward a page.
                finish();
                break;
            case R.id.nextAndCloseBtnId:
                // The literal 3 is the last index of the four introPages entries. Pages 0, 1 and 2
                // move forward one page, and on page 3 Next finishes instead.
                if (currentPage >= 0 && currentPage < 3) {
                    currentPage++;
                    viewPager.setCurrentItem(currentPage);
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // recreate builds a new instance, so onCreate runs setupViews and registerCloseReceiver
        // again on the new object.
        recreate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_layout);

        LogFacade.logWithContext(this,"IntroductionActivity : onCreate");
        setInstance(this);
        setupViews();
        registerCloseReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that onCreate registered and clears the static instance, so the
        // destroyed activity is not kept reachable.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        setInstance(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
