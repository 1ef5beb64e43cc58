package com.lorlelio.vcom.android;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import com.lorvidex.vcom.library.common.Common;

public class LorlelioLogin extends Login
{
  public static final String TAG = "LorlelioLogin";

  public static LorlelioLogin inst;
  public static ComponentName svcname;  // Service Component Name

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    boolean comscreen=false;
    boolean rts;

    // Get Version Name
    try {
      // The version name is only logged; a lookup failure is logged and startup goes on.
      String myVersionName =
        "v" + getApplicationContext().getPackageManager().getPackageInfo(
          getApplicationContext().getPackageName(), 0 ).versionName;

      Log.i(TAG, "Version Name: " + myVersionName);
    }
    catch (Exception e) {
      Log.e(TAG, "Exception Version Name: " + e.getMessage());
    }

    // Both flags come from the build flavor, e.g. rtsComscreen sets comscreen and rts.
    if ("lorlelioComscreen".equals(BuildConfig.FLAVOR) ||
      "rtsComscreen".equals(BuildConfig.FLAVOR))
    {
        comscreen=true;
    }

    if ("rts".equals(BuildConfig.FLAVOR) ||
            "rtsComscreen".equals(BuildConfig.FLAVOR))
    {
        rts=true;
    }
    else
    {
        rts=false;
    }


    // Set branding based on the build flavor
    if(rts)
    {
        // Set ahead of super.onCreate, so Login's onCreate already sees the chosen branding.
        mBranding = Common.Branding.RTS;
    }
    else
    {
        mBranding = Common.Branding.LORLELIO;
    }

    super.onCreate(savedInstanceState);

    inst = this;

    // Start Service if this is a ComScreen build
    if (comscreen)
    {
      Log.v(TAG, "startService");

      // svcname is static, so the service is started once per process; a later onCreate, such as
      // after rotation, returns here.
      if (svcname != null)
      {
        return;
      }

      if (rts)
      {
        svcname = startVendorService("com.rts.service.ServiceClass");
      }
      else
      {
        svcname = startVendorService("com.lorlelio.service.ServiceClass");
      }
    }
  }

  // A service intent must name its component, so the service that answers the action is looked
  // up; with none installed nothing is started and null is returned.
  private ComponentName startVendorService(String action)
  {
    ResolveInfo info = getPackageManager().resolveService(new Intent(action), 0);
    return info == null ? null : startService(new Intent(action).setClassName(info.serviceInfo.packageName, info.serviceInfo.name));
  }
}
