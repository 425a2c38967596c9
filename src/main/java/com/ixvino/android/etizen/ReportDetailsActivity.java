/*
 * Hosts a report details fragment declared in the layout and adds an action bar menu for going
 * home or deleting the current report. onCreate keeps a reference to the fragment, so picture
 * download completions received by the activity can be passed on to it. Deleting asks for
 * confirmation first. The delete and the move to the report list happen only after the dialog is
 * dismissed with a confirmed answer.
 */
package com.ixvino.android.etizen;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.ixvino.android.etizen.contentprovider.EtizenContentProvider;
import app.image.PictureDownloadListener;
import app.util.ConfirmDialog;

public class ReportDetailsActivity extends CompatNavDrawerActivity implements PictureDownloadListener  {
	private ReportDetailsFragment reportFragment;
	public ReportDetailsActivity() {
		super(R.layout.report_view);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager fMgr = getSupportFragmentManager();
		// The fragment comes from the layout, so it is looked up here rather than created;
		// pictureDownloadComplete relies on this field being set.
		reportFragment = (ReportDetailsFragment) fMgr.findFragmentById(R.id.report_view_fragment);
		
		AdView adView = (AdView)this.findViewById(R.id.report_view_adView);
		AdRequest.Builder builder = new AdRequest.Builder();
		AdRequest adRequest = builder.build();
		adView.loadAd(adRequest);
		MobileAds.initialize(this.getApplicationContext(), "YOUR_AD_UNIT_ID");
}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.reportmenu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		Intent i;
		
	    switch (item.getItemId()) {
	    case R.id.go_home_button:
	    	// Opens the main activity and finishes this one, so this screen is removed from the
	    	// back stack.
	    	i = new Intent(this, EtizenMainActivity.class);

	    	startActivity(i);
	    	finish();
	        return true;
	    case R.id.delete_button:
	    	final Intent items = new Intent(this, ReportItemsActivity.class);
	    	final ConfirmDialog dialog = new ConfirmDialog(this, R.string.dialog_confirm_action_msg, R.string.dialog_ok_msg, R.string.dialog_cancel_msg);
	    	// The user's answer is read once a button has dismissed the dialog.
	    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		    	@Override
		    	public void onDismiss(DialogInterface answered) {
			    	if (dialog.isConfirmed()) {
				    	// The delete goes to the report on screen, by its id.
				    	Uri itemUri = Uri.parse(EtizenContentProvider.reportUri + "/" + getIntent().getLongExtra("com.ixvino.android.etizen/key.current.report.id", 0));
			    		// With no id extra, the default of 0 yields a URI ending in "/0".
			    		getContentResolver().delete(itemUri,null,null);
				    	// The deleted report's URI is passed to the report list under the item
				    	// MIME type key.
				    	items.putExtra ("vnd.android.cursor.item/report", itemUri);
				        startActivity(items);
			    	}
		    	}
	    	});
	    	dialog.show();
	    	return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void pictureDownloadComplete(View imageView) {
		// Passes the downloaded picture's view to the fragment, which handles it.
		reportFragment.pictureDownloadComplete(imageView);
	}

}
