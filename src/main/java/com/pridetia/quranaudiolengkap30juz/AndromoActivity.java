package com.pridetia.quranaudiolengkap30juz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. The window's action bar is the screen's toolbar: the screen gives its
 * layout (setContentView()) and title (setToolbarTitle), and answers the hooks below. When the
 * screen's parent (getParentClassNamesArray) is reachable, the toolbar shows an up arrow that
 * goes back to it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells a screen whether its parent can be reached: the screens keep one and ask it from
     * isParentReachable().
     */
    public static class ParentChecker {

        /**
         * True when one of the activity's parent classes is a screen of this app.
         *
         * @param context the screen asking
         * @param style the screen's navigation style; every screen passes "material", the one
         *     style this app has, so it does not change the answer
         */
        public boolean isReachable(Context context, String style) {
            if (!(context instanceof AndromoActivity)) {
                return false;
            }
            for (String className : ((AndromoActivity) context).getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(context, className);
                if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's own views exist only now. They get the toolbar's colour; -1 as foreground
        // lets the screen take it from the toolbar theme.
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
        getWindow().getDecorView().post(this::onDelayedAdLoad);
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called once the toolbar's colours are known, after onCreate. -1 means "none": the screen
     * keeps its background, or takes its foreground from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Class names of the activities the up arrow leads to, the first one that exists first. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Whether the screen shows one item of a list; no screen of this app does. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Whether the screen colours the window itself; no screen of this app does. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The screen's name for analytics; the app sends no analytics. */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /** The screen's kind for analytics; the app sends no analytics. */
    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /** Called once the screen is laid out, to fill its ad slot. */
    public void onDelayedAdLoad() {
    }

    /**
     * The screens call this at the end of onCreateOptionsMenu(Menu), after inflating their own
     * menu. The base has no default actions to add, so addDefaultActions changes nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultActions) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            for (String className : getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(this, className)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (getPackageManager().resolveActivity(intent, 0) != null) {
                    startActivity(intent);
                    finish();
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
