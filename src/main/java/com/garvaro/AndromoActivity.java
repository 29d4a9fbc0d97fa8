package com.garvaro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

/**
 * Base activity of the app's screens: sets the content view, the toolbar and its colours, and adds
 * the other screens and actions of activity_000_classes to the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    // group of the menu items that open another screen or action; item id = Menu.FIRST + index
    static final int MENU_GROUP_PARENT = 100;

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first; the action bar is fetched only after it.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        // The action bar can be null, for example under a theme without one, and then nothing is
        // hidden.
        if (actionBar != null && !isToolbarEnabled()) {
            actionBar.hide();
        }

        // colour the status bar with the theme's dark primary colour
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor takes effect only with this flag set, and both calls need API 21.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // no image swatch here, so the swatch colour is -1
        onToolbarSwatchReady(ThemeUtils.getPrimaryColor(this), -1);
    }

    /*
     * Called when the toolbar colours are known
     */
    protected void onToolbarSwatchReady(int backgroundColor, int swatchColor) {
    }

    /**
     * @return The class names of the app's screens and actions
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    public void onDelayedAdLoad() {
    }

    /*
     * Adds one item per other screen or action, unless this is a detail screen
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        // Item ids are Menu.FIRST plus the index into the class name array, so the titles array
        // must line up with it index for index.
        if (!detail && isParentReachable()) {
            String[] classNames = getParentClassNamesArray();
            String[] titles = getResources().getStringArray(R.array.activity_000_titles);
            for (int i = 0; i < classNames.length; i++) {
                // The current screen is left out, so the ids can have gaps.
                if (!classNames[i].equals(getClass().getName())) {
                    menu.add(MENU_GROUP_PARENT, Menu.FIRST + i, Menu.NONE, titles[i]);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only items added under MENU_GROUP_PARENT are handled here.
        if (item.getGroupId() != MENU_GROUP_PARENT) {
            return super.onOptionsItemSelected(item);
        }
        // Reverses the id scheme of onCreateOptionsMenu: id Menu.FIRST + 2 gives index 2.
        String className = getParentClassNamesArray()[item.getItemId() - Menu.FIRST];
        try {
            Class<?> cls = Class.forName(className);
            // Other classes are created with their no-argument constructor and given this context
            // through runIntent(Context).
            if (Activity.class.isAssignableFrom(cls)) {
                startActivity(new Intent(this, cls));
            } else {
                // an action such as Email25685
                cls.getMethod("runIntent", Context.class).invoke(cls.newInstance(), this);
            }
        } catch (Exception e) {
            // A failure to find, create or run the class only prints the trace, and the item still
            // counts as handled.
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Checks whether another screen or action of the app can be reached
     */
    static class ParentChecker {

        boolean isReachable(AndromoActivity activity, String style) {
            // Only the "material" style reaches other screens.
            if (!"material".equals(style)) {
                return false;
            }
            for (String className : activity.getParentClassNamesArray()) {
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // Loading the class is enough; it is not checked to be an activity or to have
                    // runIntent.
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // try the next one
                }
            }
            return false;
        }
    }
}
