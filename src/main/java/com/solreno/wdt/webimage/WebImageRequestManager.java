/*
 * Replaces Glide's RequestManager so that the builders it hands out are WebImageRequestBuilder and
 * the default options it stores are WebImageRequestOptions. as() builds every typed builder, and
 * the asBitmap, asDrawable, asFile and load methods cast the base results, depending on the base
 * methods creating their builders through as().
 */
package com.solreno.wdt.webimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

public class WebImageRequestManager extends RequestManager {

  public WebImageRequestManager(Glide glide,
      Lifecycle lifecycle,
      RequestManagerTreeNode treeNode, Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @Override
  protected void setRequestOptions(RequestOptions toSet) {
    // A plain RequestOptions is copied into a new WebImageRequestOptions with apply, so the stored
    // options are always of that subclass whichever kind the caller passed.
    if (toSet instanceof WebImageRequestOptions) {
      super.setRequestOptions(toSet);
    } else {
      super.setRequestOptions(new WebImageRequestOptions().apply(toSet));
    }
  }

  @Override
  public <ResourceType> WebImageRequestBuilder<ResourceType> as(
      Class<ResourceType> resourceClass) {
    // Every typed builder comes from here, which is what makes the casts in this class and in
    // WebImageRequestBuilder succeed.
    return new WebImageRequestBuilder<>(glide, this, resourceClass, context);
  }

  @Override
  public WebImageRequestBuilder<Bitmap> asBitmap() {
    return (WebImageRequestBuilder<Bitmap>) super.asBitmap();
  }

  @Override
  public WebImageRequestBuilder<Drawable> asDrawable() {
    return (WebImageRequestBuilder<Drawable>) super.asDrawable();
  }

  public WebImageRequestBuilder<File> asFile() {
    return (WebImageRequestBuilder<File>) super.asFile();
  }

  @Override
  public WebImageRequestBuilder<Drawable> load(Uri uri) {
    return (WebImageRequestBuilder<Drawable>) super.load(uri);
  }

  /**
   * Given its own name rather than overriding load(Object), and returns a Drawable builder.
   */
  public WebImageRequestBuilder<Drawable> loadModel(Object model) {
    return (WebImageRequestBuilder<Drawable>) super.load(model);
  }

  @Override
  public WebImageRequestBuilder<Drawable> load(String string) {
    return (WebImageRequestBuilder<Drawable>) super.load(string);
  }
}
