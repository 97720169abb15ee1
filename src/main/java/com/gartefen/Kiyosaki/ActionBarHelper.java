/*
 * Sets up the shared action bar for the app's screens: a section screen gets list navigation over
 * SECTIONS and switches screens when another entry is picked, while a sub-screen shows its title
 * and an up button. The same index is used for SECTIONS, the navigation adapter and the titles in
 * R.array.list, so their orders must stay aligned. Menu items go through onOptionsItemSelected,
 * which sends up to the list screen and opens the About dialog.
 */
package com.gartefen.Kiyosaki;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar every screen shares: the app's sections in its list navigation, the title, and
 * the common menu (About, and up from the episode screen to the list).
 */
public class ActionBarHelper {

    /** The sections in navigation order; their titles are R.array.list, in the same order. */
    private static final String[] SECTIONS = {
        Podcast21069.class.getName(),
        Facebook59575.class.getName(),
        Market98513.class.getName()
    };

    /**
     * Both flags go straight to the bar; setupActionBar passes the same value for both.
     */
    public static void configure(ActionBar bar, boolean showTitle, boolean homeAsUp) {
        bar.setDisplayShowTitleEnabled(showTitle);
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public static void setTitle(ActionBar bar, String title) {
        bar.setTitle(title);
    }

    /* Summary A section screen shows the sections as list navigation; a sub-screen (homeAsUp) its title and up button */
    public static void setupActionBar(ActionBar bar, boolean homeAsUp, final ArrayAdapter<CharSequence> sections) {
        // A section screen hides the title because the navigation list takes its place.
        configure(bar, homeAsUp, homeAsUp);
        if (!homeAsUp) {
            bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            bar.setListNavigationCallbacks(sections, new ActionBar.OnNavigationListener() {
                @Override
                public boolean onNavigationItemSelected(int position, long id) {
                    // The adapter was made with the screen itself; selecting its own section opens nothing.
                    Context context = sections.getContext();
                    // A screen that is not one of SECTIONS gets -1 here, so every position opens
                    // its section.
                    if (position != getSectionIndex(context)) {
                        openSection(context, position);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * index must lie within R.array.list, so a -1 from findTitleIndex has to be checked before
     * calling this.
     */
    public static void applyStyle(Context context, ActionBar bar, int index) {
        bar.setTitle(getTitleText(context, index));
        updateActionBar(bar, index);
    }

    /* Summary Select the screen's own section again, e.g. back from another one */
    public static void updateActionBar(ActionBar bar, int index) {
        // Outside list mode, as on a sub-screen, there is no item to select and nothing changes.
        if (bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
            bar.setSelectedNavigationItem(index);
        }
    }

    public static int getSectionIndex(Context context) {
        // Matches the exact runtime class name, so a subclass of a section screen finds no index.
        return findTitleIndex(context, context.getClass().getName());
    }

    /* Summary The section index of the screen class, or -1 */
    public static int findTitleIndex(Context context, String className) {
        for (int i = 0; i < SECTIONS.length; i++) {
            if (SECTIONS[i].equals(className)) {
                return i;
            }
        }
        return -1;
    }

    public static String getTitleText(Context context, int index) {
        return context.getResources().getStringArray(R.array.list)[index];
    }

    /* Summary Every screen gets the same common items; the flag does not change them */
    public static void inflateCommonItems(MenuInflater inflater, Menu menu, boolean flag) {
        inflater.inflate(R.menu.common_menu, menu);
    }

    public static boolean onOptionsItemSelected(Activity activity, MenuItem item) {
        switch (item.getItemId()) {
        // Up uses CLEAR_TOP with SINGLE_TOP to return to an existing list screen and drop the
        // screens above it, instead of stacking a new copy.
        case android.R.id.home:
            Intent intent = new Intent(activity, Podcast21069.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
            return true;
        case R.id.about:
            activity.showDialog(Podcast21069.DIALOG_ABOUT);
            return true;
        default:
            // False lets the calling screen handle the item itself.
            return false;
        }
    }

    private static void openSection(Context context, int index) {
        // Market98513 is opened through its own runIntent rather than started as an activity by
        // class name.
        if (Market98513.class.getName().equals(SECTIONS[index])) {
            new Market98513().runIntent(context);
        } else {
            Intent intent = new Intent().setClassName(context, SECTIONS[index]);
            // REORDER_TO_FRONT brings an open section forward instead of starting a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        }
    }
}
