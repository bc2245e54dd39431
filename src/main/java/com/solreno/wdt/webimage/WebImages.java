/*
 * Static entry points that return the Glide request manager for an activity, context or view, cast
 * to WebImageRequestManager.
 */
package com.solreno.wdt.webimage;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.bumptech.glide.Glide;

public final class WebImages {

  @Deprecated
  public static WebImageRequestManager withActivity(final Activity activity) {
    // The cast succeeds only when Glide returns WebImageRequestManager instances; otherwise it
    // throws ClassCastException, and the same holds for the two methods below.
    return (WebImageRequestManager) Glide.with(activity);
  }

  public static WebImageRequestManager withContext(final Context context) {
    return (WebImageRequestManager) Glide.with(context);
  }

  public static WebImageRequestManager withView(final View view) {
    return (WebImageRequestManager) Glide.with(view);
  }
}
