/*
 * Hosts the settings screen: a toolbar with an up arrow above a content frame that holds
 * SettingsMainFragment. Before super.onCreate it reads the saved theme, applies the app's night
 * mode and sets the day/night style; the theme value also picks the status bar colour. When
 * started with the THEME_CHANGED extra, back and up open MainActivity instead of simply popping
 * this screen.
 */
package app.periodically.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.periodically.R;
import app.periodically.main.MainActivity;

import app.periodically.util.AppUtils;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Stored PREF_THEME value, defaulting to 0; it is read in applyTheme and used only by
     * setupToolbar to pick the status bar colour.
     */
    private int themeValue;

    private void showMainFragment(Bundle savedInstanceState) {
        // On re-creation the fragment manager restores the existing fragment, so adding a new one
        // here would stack a duplicate.
        if (savedInstanceState != null) {
            return;
        }

        SettingsMainFragment fragment = new SettingsMainFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
            .commit();
    }

    private void applyTheme() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Read before setupToolbar runs, because the status bar branch depends on it.
        themeValue = preferences.getInt("PREF_THEME", 0);
        AppUtils.INSTANCE.applyNightMode(this);
        setTheme(R.style.ThemeDayNight);
    }

    private void applyBackgroundColor() {
        View decor = getWindow().getDecorView();
        int color = AppUtils.INSTANCE.getThemeColor(this, R.attr.myBackgroundColor);
        decor.setBackgroundColor(color);
    }

    @SuppressWarnings("deprecation")
    private void setupToolbar() {

        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar == null) {
            return;
        }

        actionBar.setTitle(R.string.settings);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Below API 23 the bar is black for every theme. From API 23 on, theme 0 gets a white bar
        // plus the light-status-bar call, and every other value gets the dark-theme background
        // colour.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(Color.BLACK);
        }
        else if (themeValue == 0) { // light theme
            AppUtils.INSTANCE.enableLightStatusBar(this);

            getWindow().setStatusBarColor(Color.WHITE);
        }
        else {
            int color = ContextCompat.getColor(this, R.color.background_color_dark_theme);
            getWindow().setStatusBarColor(color);
        }

    }

    @Override
    public void onBackPressed() {
        // SettingsMainFragment sets this extra when it relaunches the activity after a theme
        // change. CLEAR_TOP then removes activities above an existing MainActivity, this one
        // included.
        boolean themeChanged = getIntent().getBooleanExtra("THEME_CHANGED", false);

        if (themeChanged) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else {
            super.onBackPressed();
        }

        // Runs on both paths, so leaving settings always uses the same animation pair.
        overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyTheme();
        super.onCreate(savedInstanceState);

        // Paints the window background from the theme attribute before the layout is inflated.
        applyBackgroundColor();
        setContentView(R.layout.settings_activity);
        setupToolbar();

        showMainFragment(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The toolbar's up arrow is routed through onBackPressed, so the theme-change path
            // applies to it as well.
            case android.R.id.home:
                onBackPressed();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

}
