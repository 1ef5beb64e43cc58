/*
 * Fills the about screen from two intent extras, a Version and a Common.Branding, and from the
 * static Login.companyInfo. It then shows the logo that matches the branding and switches the
 * window to fullscreen.
 */
package com.lorlelio.vcom.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.common.Version;

public class About extends Activity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Both extras are dereferenced without checks, so both must be present; switching on a
		// null branding throws.
		Version version = (Version)getIntent().getExtras().get("version");
		Common.Branding branding = (Common.Branding)getIntent().getExtras().get("branding");		
		
		setContentView(R.layout.about);
		
		setTitle("About " + Login.companyInfo.getCaption());
		
		TextView tvTitle = (TextView)findViewById(R.id.aboutTitleTextView);
		// Title text reads as the caption followed by the version string, separated by one space.
		tvTitle.setText(String.format("%s %s", Login.companyInfo.getCaption(), version.getVersionString()));
				
		TextView tvCopyright = (TextView)findViewById(R.id.aboutCopyright);
		String copyrightString = String.format(
            "%s %s. %s",
            getResources().getString(R.string.about_copyright1),
            Login.companyInfo.getCompanyName(),
            getResources().getString(R.string.about_copyright2)); 
		tvCopyright.setText(copyrightString);
		
		TextView tvSupportWebsite = (TextView)findViewById(R.id.aboutSupportWebsite);		
		tvSupportWebsite.setText(Login.companyInfo.getWebsite());
		
		TextView tvSupportEmail = (TextView)findViewById(R.id.aboutSupportEmail);
		tvSupportEmail.setText(Login.companyInfo.getEmail());
		
		ImageView ivLogo;
		// Any branding other than the two handled keeps the layout's default logo image.
		switch(branding)
		{
			case LORLELIO:
				ivLogo = (ImageView)findViewById(R.id.aboutLogo);
				ivLogo.setImageResource(R.drawable.icon_logo_lorlelio);
				break;

			case RTS:
				ivLogo = (ImageView)findViewById(R.id.aboutLogo);
				ivLogo.setImageResource(R.drawable.icon_logo_rts);
				break;
		}

		// Sets fullscreen after the content view, replacing the window's current fullscreen flag.
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);        
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
}
