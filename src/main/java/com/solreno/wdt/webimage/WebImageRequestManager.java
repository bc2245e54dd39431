package com.solreno.wdt.webimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

import w1.p_2;

public class WebImageRequestManager extends RequestManager {

  public WebImageRequestManager(Glide glide,
      w1.j_2 lifecycle,
      p_2 treeNode, Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @Override
  protected void C(RequestOptions toSet) {
    if (toSet instanceof WebImageRequestOptions) {
      super.C(toSet);
    } else {
      super.C(new WebImageRequestOptions().apply(toSet));
    }
  }

  @Override
  public <ResourceType> WebImageRequestBuilder<ResourceType> as(
      Class<ResourceType> resourceClass) {
    // Every builder made through as() is a WebImageRequestBuilder. The casts in the methods below
    // hold only while the superclass creates its builders through as().
    return new WebImageRequestBuilder<>(a, this, resourceClass, b);
  }

  @Override
  public WebImageRequestBuilder<Bitmap> i() {
    return (WebImageRequestBuilder<Bitmap>) super.i();
  }

  @Override
  public WebImageRequestBuilder<Drawable> n() {
    return (WebImageRequestBuilder<Drawable>) super.n();
  }

  /**
   * These are new public names for superclass methods, not overrides.
   */
  public WebImageRequestBuilder<File> asFile() {
    return (WebImageRequestBuilder<File>) super.r();
  }

  @Override
  public WebImageRequestBuilder<Drawable> load(Uri uri) {
    return (WebImageRequestBuilder<Drawable>) super.load(uri);
  }

  public WebImageRequestBuilder<Drawable> loadModel(Object model) {
    return (WebImageRequestBuilder<Drawable>) super.w(model);
  }

  @Override
  public WebImageRequestBuilder<Drawable> load(String string) {
    return (WebImageRequestBuilder<Drawable>) super.load(string);
  }
}
