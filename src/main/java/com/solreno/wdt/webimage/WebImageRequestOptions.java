/*
 * Subclasses Glide's RequestOptions so that each chained option call returns
 * WebImageRequestOptions, keeping the subclass type through a chain of settings. Each method calls
 * the base method and casts the result, which succeeds because the base returns this object or a
 * clone of it. WebImageRequestManager wraps any plain options it is given in this class.
 */
package com.solreno.wdt.webimage;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;

/**
 * Final, so no further subclass can break the casts made here.
 */
public final class WebImageRequestOptions extends RequestOptions implements Cloneable {

  @Override
  public WebImageRequestOptions decode(Class<?> resourceClass) {
    return (WebImageRequestOptions) super.decode(resourceClass);
  }

  @Override
  public WebImageRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
    return (WebImageRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
  }

  @Override
  public WebImageRequestOptions dontAnimate() {
    // Turns off the transition animation when the loaded image is shown.
    return (WebImageRequestOptions) super.dontAnimate();
  }

  @Override
  public WebImageRequestOptions dontTransform() {
    return (WebImageRequestOptions) super.dontTransform();
  }

  @Override
  public WebImageRequestOptions downsample(DownsampleStrategy strategy) {
    return (WebImageRequestOptions) super.downsample(strategy);
  }

  @Override
  public WebImageRequestOptions error(int resourceId) {
    return (WebImageRequestOptions) super.error(resourceId);
  }

  @Override
  public WebImageRequestOptions fitCenter() {
    // Scales the image to fit inside the target while keeping its aspect ratio.
    return (WebImageRequestOptions) super.fitCenter();
  }

  @Override
  public WebImageRequestOptions format(DecodeFormat decodeFormat) {
    // Chooses the bitmap decode format, for example trading image quality against memory.
    return (WebImageRequestOptions) super.format(decodeFormat);
  }

  @Override
  public WebImageRequestOptions optionalCenterCrop() {
    return (WebImageRequestOptions) super.optionalCenterCrop();
  }

  @Override
  public WebImageRequestOptions onlyRetrieveFromCache(boolean optimize) {
    return (WebImageRequestOptions) super.onlyRetrieveFromCache(optimize);
  }

  @Override
  public WebImageRequestOptions optionalCenterInside() {
    return (WebImageRequestOptions) super.optionalCenterInside();
  }

  @Override
  public WebImageRequestOptions optionalCircleCrop() {
    return (WebImageRequestOptions) super.optionalCircleCrop();
  }

  @Override
  public WebImageRequestOptions optionalFitCenter() {
    return (WebImageRequestOptions) super.optionalFitCenter();
  }

  @Override
  public WebImageRequestOptions override(int id) {
    // The single-argument form asks for a square size: override(100) acts like override(100, 100).
    return (WebImageRequestOptions) super.override(id);

  }

  @Override
  public WebImageRequestOptions override(int overrideWidth, int overrideHeight) {
    return (WebImageRequestOptions) super.override(overrideWidth, overrideHeight);
  }

  @Override
  public WebImageRequestOptions priority(Priority priority) {
    return (WebImageRequestOptions) super.priority(priority);
  }

  @Override
  public <Y> WebImageRequestOptions set(Option<Y> option, Y value) {
    // The option and value types are tied by Y, so the compiler checks each pair.
    return (WebImageRequestOptions) super.set(option, value);
  }

  @Override
  public WebImageRequestOptions signature(Key key) {
    return (WebImageRequestOptions) super.signature(key);
  }

  @Override
  public WebImageRequestOptions sizeMultiplier(float sizeMultiplier) {
    return (WebImageRequestOptions) super.sizeMultiplier(sizeMultiplier);
  }

  @Override
  public WebImageRequestOptions skipMemoryCache(boolean skipMemoryCache) {
    return (WebImageRequestOptions) super.skipMemoryCache(skipMemoryCache);
  }

  @Override
  public WebImageRequestOptions theme(Resources.Theme theme) {
    return (WebImageRequestOptions) super.theme(theme);
  }

  @Override
  public WebImageRequestOptions transform(Transformation<Bitmap> transformation) {
    return (WebImageRequestOptions) super.transform(transformation);
  }

  @Override
  public WebImageRequestOptions useAnimationPool(boolean isRequired) {
    return (WebImageRequestOptions) super.useAnimationPool(isRequired);
  }

  @Override
  public WebImageRequestOptions apply(BaseRequestOptions<?> options) {
    // Copies the settings in the given options over this object's settings, which is how the
    // manager turns plain options into this type.
    return (WebImageRequestOptions) super.apply(options);
  }

  @Override
  public WebImageRequestOptions lock() {
    // After lock, further changes to these options are rejected unless autoClone is set.
    return (WebImageRequestOptions) super.lock();
  }

  @Override
  public WebImageRequestOptions autoClone() {
    // Once set, changes to locked options go to a copy instead of throwing.
    return (WebImageRequestOptions) super.autoClone();
  }

  @Override
  public WebImageRequestOptions clone() {
    // Object.clone keeps the runtime class, so the copy casts back to this type.
    return (WebImageRequestOptions) super.clone();
  }
}
