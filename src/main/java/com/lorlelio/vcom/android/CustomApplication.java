/*
 * At startup, registers BaseCallApi with ApiClient using the application context, only when the
 * device model is GXV3370.
 */
package com.lorlelio.vcom.android;

import android.app.Application;
import android.os.Build;

import com.gs.common.client.ApiClient;

public class CustomApplication extends Application{

	@Override
	public void onCreate() {
		super.onCreate();
		if(Build.MODEL.equals("GXV3370")){
			//load base call api
    		ApiClient.builder
    				.setContext(getApplicationContext())
    				.addApi("BaseCallApi")
    				.build();
		
		}
	}
	
}
