/*
 * Base screen for the app's activities. It inflates the layout a subclass passes in, then wires a
 * navigation drawer with two lists, a drawer toggle in the toolbar, and an optional search bar.
 * onCreate builds all of this, and the later hooks (onPostCreate, onConfigurationChanged,
 * onOptionsItemSelected) use the drawerToggle it creates, so they depend on onCreate having run.
 * Clicks in either drawer list go through DrawerItemClickListener, which closes the drawer and
 * maps the clicked index to a screen according to the list the click came from. The search bar
 * keeps searchText in step with the input and sends it to ReportItemsActivity in search mode.
 */
package com.ixvino.android.etizen;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.core.util.location.LocationAwareActivity;

import com.ixvino.android.ui.NavDrawerItem;
import com.ixvino.android.ui.NavDrawerListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public abstract class BaseActivity extends LocationAwareActivity {

    /**
     * Tells DrawerItemClickListener which of the two drawer lists a click came from, since both
     * lists number their rows from 0.
     */
    private enum MenuPosition {
        TOP, BOTTOM
    }

    /**
     * One instance is made per drawer list; it closes the drawer and then starts the screen for
     * the clicked row.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {

        private MenuPosition position;
        /**
         * The row view of the latest click. openDestination takes its Context from it, so it must
         * be set before openDestination runs, as onItemClick does.
         */
        private View itemView;

        public DrawerItemClickListener(MenuPosition pos) {
            position = pos;
        }

        /**
         * The parameter position is the row index and shadows the field; this.position is the list
         * section. Rows with no case, such as row 0 of the bottom list, leave i null and start
         * nothing. Example: row 2 of the bottom list starts MainPreferencesActivity.
         */
        protected void openDestination(int position) {
            Intent i = null;
            switch (this.position) {
            case TOP:
                switch (position) {
                case 0:
                    i = new Intent(itemView.getContext(),
                            EtizenMainActivity.class);
                    break;
                case 1:
                    i = new Intent(itemView.getContext(),
                            ReportItemsActivity.class);
                    break;
                default:
                    break;
                }
                break;
            case BOTTOM:
                switch (position) {
                case 1: //contact us
                    i = new Intent(itemView.getContext(), ContactUsActivity.class);
                    break;
                case 2:
                    i = new Intent(itemView.getContext(), MainPreferencesActivity.class);
                    break;
                case 3:
                    // The share text is the recommend string, a newline, then the store link built
                    // from this app's package name, so the link follows the installed package.
                    String msg = getString(R.string.recommend_app_txt) + "\n"
                            + "https://play.google.com/store/apps/details?id="
                            + itemView.getContext().getPackageName()
                            + "\n ";
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(
                            android.content.Intent.EXTRA_TEXT,
                            msg);
                    // The send intent is started directly rather than through a chooser, and the
                    // return skips the shared startActivity below.
                    startActivity(shareIntent);
                    return; //don't start any activity
                default:
                    break;
                }
                break;
            }
            if (i != null) {
                startActivity(i);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // The drawer closes first, then itemView is set before openDestination reads its
            // Context.
            drawerLayout.closeDrawer(leftDrawer);
            itemView = view;
            openDestination(position);
        }
    }

    /**
     * Static, so one map is shared by every instance of every subclass in the process; nothing in
     * this class reads or writes it.
     */
    protected final static Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

    /**
     * Each screen keeps its own search views and text.
     */
    protected TextView searchInput;
    protected ImageButton clearButton;
    protected ImageButton searchButton;
    /**
     * Holds the trimmed input, updated by textWatcher on every edit, and is what the search button
     * sends instead of the raw text.
     */
    protected CharSequence searchText = "";

    /**
     * Captured once in onCreate; the drawer toggle restores this same title on both open and
     * close.
     */
    protected CharSequence title;
    protected DrawerLayout drawerLayout;
    protected LinearLayout leftDrawer;

    protected ListView drawerList;
    protected List<NavDrawerItem> drawerItems;

    protected ListView settingsList;
    protected List<NavDrawerItem> settingsItems;
    protected NavDrawerListAdapter adapter;

    protected View searchLayout;
    protected ActionBarDrawerToggle drawerToggle;
    /**
     * Layout resource passed by the subclass constructor and inflated in onCreate.
     */
    protected int layoutId;
    /**
     * Refers to this activity and is used from the anonymous drawer toggle, where plain this would
     * mean the toggle.
     */
    protected BaseActivity self;
    protected Toolbar toolbar;

    private TextWatcher textWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {

        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // Trimming here means an input such as "  abc " is stored and later sent as "abc".
            searchText = s.toString().trim();
        }
    };

    /**
     * Subclasses pass the layout to inflate. It must contain drawer_layout_main, left_drawer and
     * both drawer lists, since onCreate uses them without null checks, while the toolbar and
     * search views are optional.
     */
    public BaseActivity(int layoutId) {
        super("com.ixvino.android.etizen/key.pref.current_lat", "com.ixvino.android.etizen/key.pref.current_lat");
        this.layoutId = layoutId;
        this.self = this;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // drawerToggle is created in onCreate, so this relies on onCreate having run first.
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(layoutId);

        title = getTitle();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_main);
        drawerList = (ListView) findViewById(R.id.drawer_list_slidermenu);
        leftDrawer = (LinearLayout) findViewById(R.id.left_drawer);

        toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        if (toolbar != null) {
            setSupportActionBar((Toolbar) toolbar);
        }

        // A list already assigned before onCreate is kept, and the start-page entry is appended to
        // its end. The TOP listener maps rows by index, so row 0 opens the main screen and row 1
        // the report items screen, whatever their labels.
        if (drawerItems == null) {
            drawerItems = new ArrayList<NavDrawerItem>();
        }
        drawerItems.add(new NavDrawerItem(getString(R.string.start_page),
                R.drawable.ic_menu_home));
        // Both lists use the same row layout and view ids. The adapter field is reassigned below,
        // so it ends up holding the second list's adapter.
        adapter = new NavDrawerListAdapter(getApplicationContext(),
                drawerItems,
                R.layout.report_type_row_drawer,
                R.id.report_type_icon,
                R.id.report_type_label,
                R.id.report_type_counter);
        drawerList.setAdapter(adapter);
        drawerList.setOnItemClickListener(new DrawerItemClickListener(MenuPosition.TOP));

        settingsList = (ListView) findViewById(R.id.drawer_list_slidermenu_2);
        if (settingsItems == null) {
            settingsItems = new ArrayList<NavDrawerItem>();
        }
        // The order here sets the BOTTOM indices used by openDestination: 0 update (no case
        // there), 1 contact us, 2 settings, 3 recommend.
        settingsItems.add(new NavDrawerItem(getString(R.string.update),
                android.R.drawable.ic_popup_sync));
        settingsItems.add(new NavDrawerItem(getString(R.string.contact_us),
                -1));
        settingsItems.add(new NavDrawerItem(getString(R.string.settings),
                R.drawable.ic_settings_applications));
        settingsItems.add(new NavDrawerItem(getString(R.string.recommend_app),
                android.R.drawable.ic_menu_share));
        adapter = new NavDrawerListAdapter(getApplicationContext(),
                settingsItems,
                R.layout.report_type_row_drawer,
                R.id.report_type_icon,
                R.id.report_type_label,
                R.id.report_type_counter);
        settingsList.setAdapter(adapter);
        settingsList.setOnItemClickListener(new DrawerItemClickListener(MenuPosition.BOTTOM));

        // On open and close the toggle swaps the navigation icon and invalidates the options menu,
        // so onPrepareOptionsMenu runs again.
        drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);

                androidx.appcompat.app.ActionBar actionBar = BaseActivity.this.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(BaseActivity.this.title);
                }

                if (self.toolbar != null) {
                    self.toolbar.setNavigationIcon(R.mipmap.ic_launcher);
                }

                self.supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                androidx.appcompat.app.ActionBar actionBar = BaseActivity.this.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(BaseActivity.this.title);
                }

                if (self.toolbar != null) {
                    self.toolbar.setNavigationIcon(R.drawable.ic_drawer);
                }

                self.supportInvalidateOptionsMenu();
            }
        };

        // Set the drawer toggle as the DrawerListener
        drawerLayout.addDrawerListener(drawerToggle);

        // The icon is set to the closed-drawer icon to match the drawer's starting state;
        // onDrawerClosed sets it back to this same icon.
        if (toolbar != null) {
            setSupportActionBar((Toolbar) toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_drawer);
        }

        // Enabling home-as-up sends the toolbar's home button to onOptionsItemSelected, where
        // drawerToggle handles it.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        searchLayout = findViewById(R.id.search_layout);

        // The search views are looked up by id and null-checked, so layouts without a search bar
        // skip this wiring.
        searchInput = (EditText) findViewById(R.id.search_input);
        if (searchInput != null) {
            searchInput.addTextChangedListener(textWatcher);
        }

        searchButton = (ImageButton) findViewById(R.id.search_button);
        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the raw input is checked for emptiness, so a whitespace-only entry
                    // passes and sends an empty searchText.
                    if (TextUtils.isEmpty(searchInput.getText().toString())) {
                        Toast.makeText(v.getContext(),
                                R.string.enter_word,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent i = new Intent(v.getContext(), ReportItemsActivity.class);
                    // The two extras put ReportItemsActivity in search mode with the trimmed
                    // query. RESULT_OK is then set for any screen that started this one for a
                    // result.
                    i.putExtra("com.ixvino.android.etizen/key.reports.search.mode", true);
                    i.putExtra("com.ixvino.android.etizen/key.reports.search.input", searchText);
                    startActivity(i);
                    setResult(RESULT_OK);
                }
            });
        }

        clearButton = (ImageButton) findViewById(R.id.clear_button);
        if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_OK);
                    // Clearing the field fires textWatcher, which resets searchText to empty.
                    searchInput.setText("");
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to the drawer toggle; if it returns
        // true, it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Without this sync, the toggle icon would not reflect whether the drawer was restored
        // open or closed.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        drawerLayout.isDrawerOpen(leftDrawer);
        return super.onPrepareOptionsMenu(menu);
    }
}
