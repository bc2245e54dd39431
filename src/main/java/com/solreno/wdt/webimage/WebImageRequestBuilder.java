/*
 * Subclasses Glide's RequestBuilder so that every chained option call returns
 * WebImageRequestBuilder instead of the base builder type, letting callers keep this type through
 * a chain. Each method only calls the base method and casts its result. Instances are made by
 * WebImageRequestManager.as, which builds one for any resource class requested.
 */
package com.solreno.wdt.webimage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;

public class WebImageRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

  /**
   * Package-private, so outside code gets builders only from WebImageRequestManager.
   */
  WebImageRequestBuilder(Glide glide, RequestManager requestManager,
      Class<TranscodeType> transcodeClass, Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> requestListener) {
    // As in each override below, the cast succeeds only because the base method returns a builder
    // of this runtime type.
    return (WebImageRequestBuilder<TranscodeType>) super.addListener(requestListener);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> options) {
    // Merges the given options into this request; options from the manager arrive as
    // WebImageRequestOptions.
    return (WebImageRequestBuilder<TranscodeType>) super.apply(options);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> clone() {
    // Object.clone keeps the runtime class, so the copy can be cast back to this type.
    return (WebImageRequestBuilder<TranscodeType>) super.clone();
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> decode(Class<?> resourceClass) {
    return (WebImageRequestBuilder<TranscodeType>) super.decode(resourceClass);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
    // Sets how Glide caches the loaded data on disk for this request.
    return (WebImageRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
  }

  /**
   * This is a new public name for super.dontAnimate(), not an override. A call to dontAnimate() on
   * this type still returns the base builder type.
   */
  public WebImageRequestBuilder<TranscodeType> applyBaseOption() {
    return (WebImageRequestBuilder<TranscodeType>) super.dontAnimate();
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> dontTransform() {
    return (WebImageRequestBuilder<TranscodeType>) super.dontTransform();
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> downsample(DownsampleStrategy downsampleStrategy) {
    return (WebImageRequestBuilder<TranscodeType>) super.downsample(downsampleStrategy);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> thumbnail(RequestBuilder<TranscodeType> thumbnailRequest) {
    // The thumbnail request may be any RequestBuilder; only the returned main builder keeps this
    // type.
    return (WebImageRequestBuilder<TranscodeType>) super.thumbnail(thumbnailRequest);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> error(int resourceId) {
    // Takes a resource id for the image shown when loading fails.
    return (WebImageRequestBuilder<TranscodeType>) super.error(resourceId);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> targetListener) {
    return (WebImageRequestBuilder<TranscodeType>) super.listener(targetListener);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> load(Uri uri) {
    // The load overloads for Uri, Object and String each set the model to load and keep the chain
    // typed.
    return (WebImageRequestBuilder<TranscodeType>) super.load(uri);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> load(Object model) {
    // The Object form accepts any model type Glide has a loader for.
    return (WebImageRequestBuilder<TranscodeType>) super.load(model);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> load(String string) {
    return (WebImageRequestBuilder<TranscodeType>) super.load(string);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> optionalCenterCrop() {
    return (WebImageRequestBuilder<TranscodeType>) super.optionalCenterCrop();
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> onlyRetrieveFromCache(boolean optimize) {
    // With true, the request is served from cache only and does not fetch from the source.
    return (WebImageRequestBuilder<TranscodeType>) super.onlyRetrieveFromCache(optimize);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> optionalCenterInside() {
    return (WebImageRequestBuilder<TranscodeType>) super.optionalCenterInside();
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> optionalCircleCrop() {
    return (WebImageRequestBuilder<TranscodeType>) super.optionalCircleCrop();
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> optionalFitCenter() {
    return (WebImageRequestBuilder<TranscodeType>) super.optionalFitCenter();
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> override(int overrideWidth, int overrideHeight) {
    // Fixes the decoded size in pixels instead of using the target's size.
    return (WebImageRequestBuilder<TranscodeType>) super.override(overrideWidth, overrideHeight);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> priority(Priority priority) {
    return (WebImageRequestBuilder<TranscodeType>) super.priority(priority);
  }

  @Override
  public <Y> WebImageRequestBuilder<TranscodeType> set(Option<Y> option, Y value) {
    // The value type Y must match the option's type parameter, so a mismatched option and value
    // fail to compile.
    return (WebImageRequestBuilder<TranscodeType>) super.set(option, value);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> signature(Key signature) {
    // The signature key is part of the cache key, so changing it makes Glide load again instead of
    // using a cached result.
    return (WebImageRequestBuilder<TranscodeType>) super.signature(signature);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
    // Scales the target size by the given factor before decoding.
    return (WebImageRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
    // With true, the memory cache is neither read nor written for this request.
    return (WebImageRequestBuilder<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> theme(Resources.Theme theme) {
    return (WebImageRequestBuilder<TranscodeType>) super.theme(theme);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
    // Only Bitmap transformations are accepted through this typed override.
    return (WebImageRequestBuilder<TranscodeType>) super.transform(transformation);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> useAnimationPool(boolean isRequired) {
    // Chooses whether the request uses Glide's animation thread pool.
    return (WebImageRequestBuilder<TranscodeType>) super.useAnimationPool(isRequired);
  }

}
