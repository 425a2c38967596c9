/*
 * Contact screen whose four buttons hand off to AppUtils helpers to dial, open a web page, send an
 * SMS or compose an email. Each contact button sets RESULT_OK but leaves the activity open, so the
 * user comes back here afterwards. Only the back button finishes the activity.
 */
package com.ixvino.android.etizen;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import app.util.AppUtils;

public class ContactUsActivity extends CompatNavDrawerActivity 
{
    private ImageButton callButton;
    private ImageButton webButton;
    private ImageButton emailButton;
    private ImageButton smsButton;
    
	public ContactUsActivity() 
	{
		// The layout resource is handed to the superclass constructor rather than set in onCreate.
		super(R.layout.contact_us);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        // These lookups assume the layout holds entry_back and the four btn_contact ids. A missing
        // id returns null and fails at setOnClickListener below.
        ImageButton backButton = findViewById(R.id.entry_back);
        callButton = findViewById(R.id.btn_contact_call);
        webButton= findViewById(R.id.btn_contact_web);
        emailButton= findViewById(R.id.btn_contact_email);
        smsButton= findViewById(R.id.btn_contact_sms);
		
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	setResult(RESULT_OK);
                finish();
            }
        });
        
        callButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	AppUtils.dialPhone(v.getContext(), "555000111");
            	setResult(RESULT_OK);
            }
        });
        
        webButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	AppUtils.openUrl(v.getContext(), "http://contact.example/site/contact/index.php");
            	setResult(RESULT_OK);
            }
        });
        
        smsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	AppUtils.sendSms(v.getContext(), "555000111");
            	setResult(RESULT_OK);
            }
        });
        
        emailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The message body is empty, the subject comes from string resources, and the last
            	// argument is the resource id for the chooser title.
            	AppUtils.sendEmail(
            		v.getContext(), "webmaster@contact.example", getString(R.string.contact_us_email_subject), "", 
            		R.string.contact_us_email_chooser_title);
            	setResult(RESULT_OK);
            }
        });
	}
}
