/*
 * Drawer version of the report-type list. It starts a loader with this fragment as callbacks and
 * binds each row's icon, localized label and report count through a custom ViewBinder. It closes
 * the enclosing drawer when an item is picked. Each row's count comes from its own
 * content-provider query made during binding, and icons are decoded once per type name and kept in
 * the shared bitmapCache.
 */
package com.ixvino.android.etizen;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;

import com.ixvino.android.etizen.contentprovider.EtizenContentProvider;
import com.ixvino.android.etizen.util.ReportTypeResolver;

import app.util.AppUtils;
import app.util.date.DateUtils;

public class DrawerCategoriesListFragment extends ReportTypesListFragment 
{
    /**
     * Row layout given to the SimpleCursorAdapter in setupList. Changing it affects only adapters
     * created afterwards.
     */
    protected int layoutResId = R.layout.report_type_row_drawer;
    
    /**
     * Counts reportUri rows that match a where clause built from the arguments. Example: typeId 3
     * named "other" gives "(report_type_id=3 OR report_type_id=0)", so type-0 reports are counted
     * under "other". A typeId of 0 or below adds no type filter.
     */
    private int countReportTypes(boolean isNewOnly, int typeId, String typeName)
    {
    	String where = "";
    	
    	if (typeId > 0)
    	{
    		where = "report_type_id=" + typeId;
    		if ("other".equals(typeName))
            {
            	where = "(report_type_id=" + typeId + " OR report_type_id=0)";
            }
    	}
    			
    	if (isNewOnly)
    	{
	    	// The last auto-update time is read from preferences with a default of 0, formatted by
	    	// DateUtils, and compared against modified_dt as a quoted string.
	    	long recentTimestamp = AppUtils.getLongPref(
	    		activity, "com.ixvino.android.etizen/key._lastAutoUpdateTime", 0);
	    	String recentDateStr = DateUtils.formatTimestamp(recentTimestamp);
	    	where += " AND modified_dt >= '" +  recentDateStr + "'"; 
    	}
    	
        ContentResolver cr = activity.getContentResolver();
        Cursor cursor 		= cr.query(EtizenContentProvider.reportUri, new String[] {"_id"}, where, null, null);
        int count = 0;
        
        // A null cursor counts as 0. Otherwise the cursor is closed right after its row count is
        // read.
        if (cursor != null)
        {
        	count = cursor.getCount(); 
        	cursor.close();
        }
        
        return count;
    }
    
    /**
     * Walks up the parent chain recursively until it reaches a DrawerLayout. It returns null if
     * the chain ends first or the start is null.
     */
    private DrawerLayout findDrawerLayout(ViewParent view) 
    {
    	DrawerLayout layout = null;
    	
        if (view instanceof DrawerLayout) 
        {
            layout = ((DrawerLayout) view);
        } 
        else if (view != null) 
        {
        	ViewParent parent = view.getParent();
            if (parent != null) 
            {
                layout = findDrawerLayout(parent);
            }
        }
        
        return layout;
    }	
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) 
    {
    	// If the list sits inside a DrawerLayout, its closeDrawer is called with the left_drawer view before
    	// the base class handles the click.
    	DrawerLayout layout = findDrawerLayout(l.getParent());
        if (layout != null)
        {
            layout.closeDrawer(activity.findViewById(R.id.left_drawer));
        }
        
        super.onListItemClick(l, v, position, id);
    }	
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        
        // The divider colour comes from resources, and its height is set to 1 pixel.
        ColorDrawable divider = new ColorDrawable(ContextCompat.getColor(activity, R.color.silver));
        
        getListView().setDivider(divider);
        getListView().setDividerHeight(1);        
    }   
     
    @Override
    protected void setupList() 
    {
        // The two arrays pair by position: "name" feeds both the icon and the label views, and
        // "_id" feeds the counter. The ViewBinder below handles all three.
        String[] from 	= new String[] { "name", "name", "_id" };
        int[] to 		= new int[] { R.id.report_type_icon, R.id.report_type_label, R.id.report_type_counter };

        LoaderManager.getInstance(this).initLoader(0, null, this);
        // The adapter starts with a null cursor, so no rows appear until the loader's cursor is
        // supplied.
        adapter = new SimpleCursorAdapter(activity, layoutResId, null, from, to, 0);
        
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
        {
			// Returning true tells SimpleCursorAdapter that this view is fully bound. Returning
			// false makes it apply its default binding.
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) 
			{
				int threadId = -1;
				
				switch (view.getId())
				{
					case R.id.report_type_counter:
						// The row's _id is used as the report type id, and every report of that
						// type is counted (isNewOnly false). A count of 0 hides the counter; 5
						// shows "5".
						threadId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
						String typeName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
						
						int newCount = countReportTypes(false, threadId, typeName);
						TextView counterText = (TextView) view;
						
						if (newCount > 0)
						{
						    counterText.setText("" + newCount);
						    counterText.setVisibility(View.VISIBLE);
						}
						else
						{
							counterText.setVisibility(View.GONE);
						}
						return true;
						
					case R.id.report_type_label:
						String label = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				 		
				 		int resId = ReportTypeResolver.getTypeStringResId(view.getContext(), label);
				
				 		// If no string resource matches the name, only a warning is logged. The
				 		// text is left untouched, yet the method still returns true.
				 		if (resId > 0)
				 		{
				 			label = DrawerCategoriesListFragment.this.getString(resId);
				 			
				 			TextView labelText = (TextView) view;
				 			labelText.setText(label);
				 		}
				 		else
				 		{
				 			Log.w(getClass().getName(), 
				 				"Failed to find label ID for category " + label); 
				 		}
						return true;
						
					case R.id.report_type_icon:
				 		label = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				 		
				 		resId = ReportTypeResolver.getIconResId(
				 			getContext(), label);
				 		
				 		// Falls back to the drawer icon when no icon resource matches the name.
				 		resId = (resId != 0) ? resId : R.drawable.ic_drawer;
				 		
				 		// A null or empty name skips the cache and reaches the break. The method
				 		// then returns false, so the adapter's default binding applies.
				 		if (label != null && !label.equals(""))
				 		{
				 			// Cached by type name. A failed decode is not stored, so it is tried
				 			// again on the next bind.
				 			Bitmap bitmap = ReportTypesListFragment.bitmapCache.get(label);
				 			
				 			if (bitmap == null)
				 			{
								bitmap = BitmapFactory.decodeResource(
									getResources(), resId);
				 			
				 				if (bitmap != null)
				 				{
				 					ReportTypesListFragment.bitmapCache.put(label, bitmap);
				 				}
				 			}
			 			    
	        			 	String TAG = getClass().getName();
				 			if  (bitmap != null)
				 			{
				 				Log.v(
					                TAG, "Successfully created bitmap for category " + label);
				 			    ImageView imageView = (ImageView) view;
					            imageView.setImageBitmap(bitmap);
					            view.setVisibility(View.VISIBLE);
			 			    }
				 		    else
				 		    {
				 		    	// Disable the image view if the image is not found
				 		    	Log.v(
					                TAG, "Failed to create bitmap for image " + label + "! Disabling Imageview");
				 		    	// GONE rather than INVISIBLE, so the missing icon takes no space
				 		    	// in the row.
				 		    	view.setVisibility(View.GONE);
				 		    }
				 		    return true;
				 		}
				 		break;
				}
				return false;
			}
		
        });			        
        
        setListAdapter(adapter);
    }
}
