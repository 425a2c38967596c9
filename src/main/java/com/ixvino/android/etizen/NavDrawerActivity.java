/*
 * Abstract LocationAwareActivity base that inflates the layout passed to its constructor and adds
 * a left navigation drawer made of a top list and a bottom list. onCreate looks up the drawer
 * views, appends fixed entries to primaryItems and secondaryItems, gives each list its own adapter
 * and DrawerItemClickListener, and then builds the ActionBarDrawerToggle that
 * onConfigurationChanged, onOptionsItemSelected and onPostCreate forward to. A subclass may fill
 * drawerTitle, primaryItems or secondaryItems before super.onCreate, since each is only defaulted
 * when null. A row click closes the drawer and opens a screen picked by the list and the row
 * position.
 */
package com.ixvino.android.etizen;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ixvino.android.ui.NavDrawerItem;
import com.ixvino.android.ui.NavDrawerListAdapter;

import app.core.util.location.LocationAwareActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Code to implement left navigation drawer
@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public abstract class NavDrawerActivity extends LocationAwareActivity {
    
    /**
     * Layout id from the constructor; the inflated layout must contain drawer_layout_main,
     * left_drawer, app_toolbar's optional slot and both drawer lists.
     */
    protected int layoutResId;
    /**
     * Used as the action bar title on both drawer open and close; defaults to the activity title
     * when still null at onCreate.
     */
    protected CharSequence drawerTitle;
    protected Toolbar toolbar;
    protected List<NavDrawerItem> primaryItems;
    protected ListView drawerList;
    /**
     * Overwritten in onCreate: once it returns, this refers to the bottom list's adapter.
     */
    protected NavDrawerListAdapter menuAdapter;

    protected List<NavDrawerItem> secondaryItems;
    protected ListView drawerSecondaryList;

    protected LinearLayout drawerContainer;
    protected DrawerLayout drawerLayout;
    protected ActionBarDrawerToggle drawerToggle;
    
    protected NavDrawerActivity self;

    /**
     * Lets one listener class tell the two lists apart, as both number their rows from 0.
     */
    private enum DrawerPosition {
        TOP, BOTTOM;
    }
   
    static {
        new HashMap<String, Integer>();
    }

    public NavDrawerActivity(int layoutResId) {
        // Hands preference key strings to the LocationAwareActivity constructor before the layout
        // id is stored.
        super("com.ixvino.android.etizen/key.pref.current_lat", "com.ixvino.android.etizen/key.pref.current_lat");
        this.layoutResId = layoutResId;
        self = this;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // pass any configuration change to the drawer toggls
        drawerToggle.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(layoutResId);
        if (drawerTitle == null) drawerTitle = getTitle(); 
        
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_main);
        drawerList = (ListView) findViewById(R.id.drawer_list_slidermenu);
        drawerContainer = (LinearLayout) findViewById(R.id.left_drawer);	

        toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        
        if (primaryItems == null) primaryItems = new ArrayList<NavDrawerItem>();
        // Appended after any items a subclass added, while openScreen sends TOP row 0 to
        // EtizenMainActivity and row 1 to ReportItemsActivity, so the insertion order fixes which
        // row opens which screen.
        primaryItems.add(new NavDrawerItem(getString(R.string.start_page), R.drawable.ic_menu_home));

        menuAdapter = new NavDrawerListAdapter(getApplicationContext(), primaryItems, R.layout.report_type_row_drawer, R.id.report_type_icon, R.id.report_type_label, R.id.report_type_counter);
        drawerList.setAdapter(menuAdapter);
        drawerList.setOnItemClickListener(new DrawerItemClickListener(DrawerPosition.TOP));
        
        drawerSecondaryList = (ListView) findViewById(R.id.drawer_list_slidermenu_2);

        if (secondaryItems == null) secondaryItems = new ArrayList<NavDrawerItem>();
        
        // Positions 0, 1 and 2 here must match the BOTTOM cases in openScreen: contact, settings,
        // recommend.
        secondaryItems.add(new NavDrawerItem(getString(R.string.contact_us), -1));
        secondaryItems.add(new NavDrawerItem(getString(R.string.settings), R.drawable.ic_settings_applications));
        secondaryItems.add(new NavDrawerItem(getString(R.string.recommend_app), android.R.drawable.ic_menu_share));
        
        menuAdapter = new NavDrawerListAdapter(getApplicationContext(), secondaryItems, R.layout.report_type_row_drawer, R.id.report_type_icon, R.id.report_type_label, R.id.report_type_counter);
        drawerSecondaryList.setAdapter(menuAdapter);
        drawerSecondaryList.setOnItemClickListener(new DrawerItemClickListener(DrawerPosition.BOTTOM));

        // The overridden callbacks restore drawerTitle and switch the navigation icon, launcher
        // icon while open and drawer icon while closed; invalidating the options menu has
        // onPrepareOptionsMenu called again.
        drawerToggle =  new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {

            // drawer state callback: restore the title and show the launcher icon
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                ActionBar actionBar = NavDrawerActivity.this.getSupportActionBar();
                if (actionBar != null) actionBar.setTitle(drawerTitle);

                if (toolbar != null) toolbar.setNavigationIcon(R.mipmap.ic_launcher);
                    
                NavDrawerActivity.this.supportInvalidateOptionsMenu();
            }
            
            // drawer state callback: restore the title and show the drawer icon
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                ActionBar actionBar = NavDrawerActivity.this.getSupportActionBar();
                if (actionBar != null) actionBar.setTitle(drawerTitle);

                if (toolbar != null) toolbar.setNavigationIcon(R.drawable.ic_drawer);
                    
                NavDrawerActivity.this.supportInvalidateOptionsMenu();
            }

        };
        
        // The toggle's open and close callbacks only run once it is registered as a drawer
        // listener.
        drawerLayout.addDrawerListener(drawerToggle);
        
        // Without a toolbar in the layout the action bar comes from the theme and
        // getSupportActionBar can return null, which the next block checks.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_drawer);
        }
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // toggle the drawer
        if (drawerToggle.onOptionsItemSelected(item)) {
            // A home button click consumed by the toggle is reported as handled so super does not
            // act on it as well.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // android menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        drawerLayout.isDrawerOpen(drawerContainer);
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }


    /**
     * Created once per list; each click closes the drawer and maps the row to an activity or a
     * share.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        
        /**
         * Assigned in onItemClick right before openScreen runs; openScreen builds its intents from
         * this view's context.
         */
        private View clickedView;
        
        private DrawerPosition position;
        
        public DrawerItemClickListener(DrawerPosition position) {
            this.position = position;
        }

        /**
         * The field position selects the list and the parameter position selects the row. Example:
         * tapping the first top row gives TOP and 0 and starts EtizenMainActivity; a BOTTOM row 2
         * starts a text share and returns before the common start below; unmatched rows leave
         * intent null and start nothing.
         */
        protected void openScreen(int position) {
            Intent intent = null;
            
            switch (this.position) {
                case BOTTOM: {
                    switch (position) {
                        case 0: {
                            intent = new Intent(clickedView.getContext(), ContactUsActivity.class);
                            break;
                        }
                        case 1: {
                            intent = new Intent(clickedView.getContext(), MainPreferencesActivity.class);
                            break;
                        }
                        case 2: {
                            // Combines the localized recommendation text with a Play Store link
                            // formed from this app's package name.
                            String msg = getString(R.string.recommend_app_txt) + "\nhttps://play.google.com/store/apps/details?id=" + clickedView.getContext().getPackageName() + "\n ";
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

                            startActivity(shareIntent);
                            
                            return;
                        }
                    }
                    break;
                }
                case TOP: {
                    switch (position) {
                        case 0: {
                            intent = new Intent(clickedView.getContext(), EtizenMainActivity.class);
                            break;
                        }
                        case 1: {
                            intent = new Intent(clickedView.getContext(), ReportItemsActivity.class);
                            break;
                        }
                    }
                }
            }
            if (intent != null) {
                startActivity(intent);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // close the drawer
            drawerLayout.closeDrawer(drawerContainer);
            
            this.clickedView = view;
            // open related intent
            openScreen(position);
        }

    }

    
}
