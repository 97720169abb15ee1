/*
 * Follows the routes out of the episode list: the action bar's section spinner, the About dialog
 * on each screen, the up button, the preferences screen and its effect on the Play button, the web
 * page screen's refresh and back handling, and the large-screen layout. Each test calls start()
 * for a new ServiceHost and list activity. open() turns the intent the previous screen recorded
 * into a built activity, so navigation is followed one recorded intent at a time. find() searches
 * the view tree by type for widgets the tests cannot reach by id.
 */
package com.gartefen.Kiyosaki;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;

/** Action bar navigation, About, up, preferences, the web page screen, screen size and the custom views. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private static final String PAGE = "file:///android_asset/Facebook59575/index.html";
    private ServiceHost host;

    private Podcast21069 start() {
        host = new ServiceHost();
        Podcast21069 list = Robolectric.buildActivity(Podcast21069.class).setup().get();
        host.run();
        return list;
    }

    /** Chooses a section as the navigation spinner does: ABS's bar is the native bar's navigation listener. */
    private static void choose(ActionBar bar, int position) {
        ((android.app.ActionBar.OnNavigationListener) bar).onNavigationItemSelected(position, position);
    }

    private <T extends Activity> T open(Activity from, Class<T> cls) {
        // Fails unless the next recorded start is for the expected class; running the host after
        // setup lets the new screen's services and posted work arrive.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(cls, intent).setup().get();
        host.run();
        return screen;
    }

    /**
     * Depth-first search in child order that checks the view itself first and returns the first
     * match, or null if none is found.
     */
    private static <V extends View> V find(View view, Class<V> cls) {
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void navigationListShowsSectionsAndOpensWebPage() throws IOException {
        Podcast21069 list = start();
        ActionBar bar = list.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
        // The spinner is found by type in the decor view rather than through the action bar.
        SpinnerAdapter sections = find(list.getWindow().getDecorView(), Spinner.class).getAdapter();
        assertEquals(3, sections.getCount());
        assertEquals("Kiyosaki Podcast Facebook Market",
                sections.getItem(0) + " " + sections.getItem(1) + " " + sections.getItem(2));
        assertEquals(0, bar.getSelectedNavigationIndex());

        choose(bar, 0);
        // Choosing the section already shown starts nothing.
        assertNull("the current section opens nothing", shadowOf(list).getNextStartedActivity());
        choose(bar, 1);
        Facebook59575 web = open(list, Facebook59575.class);
        String loaded = shadowOf(web.webView).getLastLoadedUrl();
        assertEquals(PAGE, loaded);
        assertEquals(1, web.getSupportActionBar().getSelectedNavigationIndex());
        // Opens the asset named by the loaded URL, proving the page exists and holds the expected
        // heading.
        try (InputStream page = web.getAssets().open(loaded.substring("file:///android_asset/".length()))) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("<h1>Kiyosaki Podcast</h1>"));
        }
    }

    @Test
    public void marketOpensStoreLinkElseItsWebAddress() {
        Podcast21069 list = start();
        // With activity checking on, the shadow application fails a start that no activity
        // resolves, so the list must pick an address something can handle.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        handle("com.example.browser", "http", "https");
        // Only an http/https handler exists, so Market falls back to the web address of the store
        // listing.
        choose(list.getSupportActionBar(), 2);
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.gartefen.Kiyosaki", view.getDataString());

        // Once a handler for the market scheme is registered, the store link is used instead.
        handle("com.example.store", "market");
        choose(list.getSupportActionBar(), 2);
        assertEquals("market://details?id=com.gartefen.Kiyosaki",
                shadowOf(list).getNextStartedActivity().getDataString());
    }

    private static void handle(String pkg, String... schemes) {
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) filter.addDataScheme(scheme);
        // The fake activity must be present before a filter can be attached to it; the filter
        // matches VIEW with the default category on the given schemes.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void aboutOnEachScreenAndUpReturnsToList() {
        Podcast21069 list = start();
        assertAbout(list);
        // A null view is enough, because only the position, 0, is used to pick the episode.
        list.getListView().performItemClick(null, 0, 0);
        Podcast21069_Episode episode = open(list, Podcast21069_Episode.class);
        assertAbout(episode);
        episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(episode).getNextStartedActivity();
        assertEquals(Podcast21069.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP makes up return to the existing list instead of stacking a new one on the
        // episode screen.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The list activity from start() is reused to reach the web page screen.
        choose(list.getSupportActionBar(), 1);
        assertAbout(open(list, Facebook59575.class));
    }

    private static void assertAbout(Activity screen) {
        Menu menu = ServiceHost.optionsMenu(screen);
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.about)));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals("Kiyosaki Podcast", shadowOf(about).getMessage().toString());
        // Dismissed so the next screen's check finds its own dialog as the latest.
        about.dismiss();
    }

    @Test
    public void preferencesStorePlayModeAndEpisodePlaysInIt() {
        Podcast21069 list = start();
        list.onOptionsItemSelected(ServiceHost.optionsMenu(list).findItem(R.id.preferences));
        PodcastPreferences prefs = open(list, PodcastPreferences.class);
        ListPreference mode = (ListPreference) prefs.findPreference("DEFAULT_PLAY_MODE");
        // With nothing stored, the summary shows the Stream entry.
        assertEquals("Stream", mode.getSummary().toString());
        // Clicking the first preference row opens its choice dialog.
        prefs.getListView().performItemClick(null, 0, 0);
        host.run(); // the dialog's window attaches, as it does before the user can tap in it
        // Choosing entry 1 stores the value DOWNLOAD, and the summary follows the stored value.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        host.run();
        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(prefs).getString("DEFAULT_PLAY_MODE", null));
        assertEquals("Download first", mode.getSummary().toString());

        list.getListView().performItemClick(null, 0, 0);
        Podcast21069_Episode episode = open(list, Podcast21069_Episode.class);
        // With Download first set, Play starts FileDownloader for the first episode's URL rather
        // than streaming it.
        episode.findViewById(R.id.play).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("download first, not a stream", FileDownloader.class.getName(), started.getComponent().getClassName());
        assertEquals("https://podcast.example.com/kiyosaki/episode-01.mp3",
                started.getStringExtra("com.gartefen.Kiyosaki.extra.FROM_URI"));
    }

    @Test
    public void webPageRefreshesAndBackStepsThroughHistory() {
        Podcast21069 list = start();
        choose(list.getSupportActionBar(), 1);
        Facebook59575 web = open(list, Facebook59575.class);
        ShadowWebView page = shadowOf(web.webView);
        web.onOptionsItemSelected(ServiceHost.optionsMenu(web).findItem(R.id.refresh));
        // One refresh gives exactly one reload.
        assertEquals(1, page.getReloadInvocations());

        // Two history entries let back go back once in the page before it runs out.
        page.pushEntryToHistory(PAGE);
        page.pushEntryToHistory("file:///android_asset/Facebook59575/more.html");
        back(web);
        assertEquals(PAGE, web.webView.getUrl());
        assertFalse(web.isFinishing());
        // With no page history left, back finishes the screen.
        back(web);
        assertTrue(web.isFinishing());
    }

    private static void back(Activity screen) {
        // Both down and up are sent, as a real key press does, so handling on either event is
        // exercised.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void screenSizeAndCustomViewsFromLayouts() {
        // Checked before the qualifiers change, under the default configuration.
        assertFalse(ScreenSizeUtils.isLargeScreen(RuntimeEnvironment.getApplication()));
        // Set before start() so the list inflates the layout for the larger screen.
        RuntimeEnvironment.setQualifiers("w480dp-h800dp");
        Podcast21069 list = start();
        assertTrue(ScreenSizeUtils.isLargeScreen(list));
        assertTrue(list.findViewById(R.id.track_title) instanceof ScrollingTextView);
        SlidingPanel panel = find(list.getWindow().getDecorView(), SlidingPanel.class);
        // The Play button sits directly inside the SlidingPanel.
        assertSame(panel, list.findViewById(R.id.play).getParent());
    }
}
