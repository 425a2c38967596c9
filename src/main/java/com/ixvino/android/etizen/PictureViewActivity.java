/*
 * Displays one image file, whose path comes from the launching intent's extras, decoded at a
 * sampled size for 400 by 300 pixels. It also shows a banner ad and a close button that returns
 * RESULT_OK. onCreate stores the path in a field and then calls loadPicture, which reads it.
 */
package com.ixvino.android.etizen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import app.util.AppUtils;

public class PictureViewActivity extends CompatNavDrawerActivity {
	private ImageView imageView;
	private String imagePath = "";
	
	public PictureViewActivity() {
		super(R.layout.picture_view);
	}
	
	/**
	 * A null, empty or all-blank path leaves the image view unchanged, and so does a decode that
	 * returns null.
	 */
	private void loadPicture() {
		if (imagePath != null) {
			imagePath = imagePath.trim();
		}
		if ((imagePath != null) && (!imagePath.equals(""))) {
			Bitmap imageBitmap = AppUtils.decodeSampledBitmap(imagePath, 400, 300);
			if (imageBitmap != null) {
				imageView.setImageBitmap(imageBitmap);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageView = (ImageView)findViewById(R.id.pic_view_image);
		ImageButton closeBtn = (ImageButton) findViewById(R.id.pic_view_back);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String key = "com.ixvino.android.etizen/key.imageview.picture.path";
			// A missing key leaves imagePath null, which loadPicture accepts.
			imagePath = extras.getString(key);
			loadPicture();
		}
		
		AdView adView = (AdView)this.findViewById(R.id.picture_view_adView);
		AdRequest.Builder builder = new AdRequest.Builder();
		AdRequest adRequest = builder.build();
		adView.loadAd(adRequest);
		MobileAds.initialize(this.getApplicationContext(), "YOUR_AD_UNIT_ID");

		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
	}

}
