/*
 * Runs a three-page introduction in a ViewPager, with one dot per page that is highlighted for the
 * current page. The activity is always shown in day mode, whatever night mode is set elsewhere.
 * Back steps to the previous page and only leaves from the first page. The Get started button
 * stores a completion flag in the default shared preferences, opens MainActivity and finishes the
 * activity.
 */
package app.periodically.onboarding;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import app.periodically.R;
import app.periodically.main.MainActivity;

import app.periodically.util.AppUtils;

public class OnboardingActivity extends AppCompatActivity {

    private TextView getStartedButton;
    /**
     * One dot per page, with array index equal to pager position; the length must match the
     * adapter's page count of 3.
     */
    private ImageView[] indicators;
    private ViewPager viewPager;

    private void bindViews() {

        viewPager = findViewById(R.id.view_pager);
        getStartedButton = findViewById(R.id.get_started);

        // The order sets which dot belongs to which page: indicator_1 is page 0.
        indicators = new ImageView[] {
            findViewById(R.id.indicator_1),
            findViewById(R.id.indicator_2),
            findViewById(R.id.indicator_3),
        };

    }

    private void applyTheme() {
        // Forces day mode for this activity only, so its colours resolve against the light variant
        // of ThemeDayNight.
        getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setTheme(R.style.ThemeDayNight);
    }

    private void applyWindowBackground() {
        View decor = getWindow().getDecorView();
        // Resolved after setTheme, so the attribute is read from the day theme set in applyTheme.
        int color = AppUtils.INSTANCE.getThemeColor(this, R.attr.myBackgroundColor);
        decor.setBackgroundColor(color);
    }

    @SuppressWarnings("deprecation")
    private void applyStatusBarColor() {
        
        // Below API 23 the status bar is made translucent. From API 23 on,
        // AppUtils.enableLightStatusBar is called and the bar takes the window background colour.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        else {
            AppUtils.INSTANCE.enableLightStatusBar(this);

            int color = AppUtils.INSTANCE.getThemeColor(this, R.attr.myBackgroundColor);
            getWindow().setStatusBarColor(color);
        }

    }

    private void setupGetStartedButton() {

        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so the flag is set before MainActivity starts.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(OnboardingActivity.this).edit();
                editor.putBoolean("PREF_ONBOARDING_COMPLETED", true);
                editor.apply();

                Intent i = new Intent(OnboardingActivity.this, MainActivity.class);
                // CLEAR_TOP removes any activities above an existing MainActivity in the task, and
                // finish() keeps this screen from returning on back.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        });

    }

    private void setupViewPager() {

        // With this behaviour only the page on screen is resumed; neighbouring pages that are kept
        // alive stop at the started state.
        OnboardingPagerAdapter adapter = new OnboardingPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        viewPager.setAdapter(adapter);

        viewPager.setCurrentItem(0);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Fires for swipes and for setCurrentItem calls such as the one in onBackPressed,
                // so the dots follow both.
                updateIndicators(position);
            }
        });

    }

    @Override
    public void onBackPressed() {

        // On page 0 back leaves the activity; on page 2 it moves to page 1, and onPageSelected
        // then updates the dots.
        if (viewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        }
        else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated layout
        // uses it.
        applyTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_activity);

        applyWindowBackground();
        applyStatusBarColor();

        bindViews();

        setupViewPager();
        setupGetStartedButton();

        // Marks the first dot explicitly for the initial page, instead of waiting for a page
        // change to trigger the listener.
        updateIndicators(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the page listener so it no longer calls updateIndicators once the activity is
        // gone.
        viewPager.clearOnPageChangeListeners();
    }

    private void updateIndicators(int position) {

        for (int i = 0; i < indicators.length; i++) {
            // For position 1, dot 1 gets the selected drawable and dots 0 and 2 the unselected
            // one; a position of 3 or more leaves every dot unselected.
            int res = (i == position
                ? R.drawable.onboarding_indicator_selected
                : R.drawable.onboarding_indicator_unselected);
            indicators[i].setBackgroundResource(res);
        }

    }

    private static class OnboardingPagerAdapter extends FragmentPagerAdapter {

        OnboardingPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return OnboardingPageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Fixed at three pages, matching the three dots and the three layouts in
            // OnboardingPageFragment.
            return 3;
        }

    }

    public static class OnboardingPageFragment extends Fragment {

        /**
         * Page index taken from the arguments; it stays 0 when no arguments are present.
         */
        private int position;

        /**
         * The position travels in the arguments Bundle, which the framework keeps when it
         * re-creates the fragment through its no-argument constructor.
         */
        static OnboardingPageFragment newInstance(int position) {
            OnboardingPageFragment fragment = new OnboardingPageFragment();

            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            readPosition(getArguments());
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

            // Any position other than 1 or 2 falls to default and shows the first layout.
            switch (position) {

                default:
                case 0:
                    return inflater.inflate(R.layout.onboarding_fragment_1, container, false);

                case 1:
                    return inflater.inflate(R.layout.onboarding_fragment_2, container, false);

                case 2:
                    return inflater.inflate(R.layout.onboarding_fragment_3, container, false);

            }

        }

        private void readPosition(Bundle arguments) {
            // Without arguments the field keeps its default of 0, so the first page is shown.
            if (arguments == null) return;

            position = arguments.getInt("position");
        }

    }

}
