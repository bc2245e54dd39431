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

import i1.d_2;

/**
 * Typed wrapper over RequestBuilder. Every method delegates to the superclass and casts the
 * result, so chains keep this type. The casts rely on the superclass returning this builder or a
 * clone of it.
 */
public class WebImageRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

  /**
   * Package-private, so instances come only from WebImageRequestManager.as, which passes in the
   * manager itself.
   */
  WebImageRequestBuilder(Glide glide, RequestManager requestManager,
      Class<TranscodeType> transcodeClass, Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> t0(RequestListener<TranscodeType> requestListener) {
    return (WebImageRequestBuilder<TranscodeType>) super.t0(requestListener);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> options) {
    return (WebImageRequestBuilder<TranscodeType>) super.apply(options);
  }

  /**
   * Object.clone keeps the runtime class, so the cast holds for this builder and for any copy made
   * inside the superclass methods.
   */
  @Override
  public WebImageRequestBuilder<TranscodeType> clone() {
    return (WebImageRequestBuilder<TranscodeType>) super.clone();
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> decode(Class<?> resourceClass) {
    return (WebImageRequestBuilder<TranscodeType>) super.decode(resourceClass);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
    return (WebImageRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
  }

  /**
   * This is a new public name for super.g(), not an override. A call to g() on this type still
   * returns the base builder type.
   */
  public WebImageRequestBuilder<TranscodeType> applyBaseOption() {
    return (WebImageRequestBuilder<TranscodeType>) super.g();
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> h() {
    return (WebImageRequestBuilder<TranscodeType>) super.h();
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> downsample(DownsampleStrategy downsampleStrategy) {
    return (WebImageRequestBuilder<TranscodeType>) super.downsample(downsampleStrategy);
  }

  /**
   * The thumbnail argument is typed as a plain RequestBuilder, so a builder from outside this
   * wrapper is accepted.
   */
  @Override
  public WebImageRequestBuilder<TranscodeType> A0(RequestBuilder<TranscodeType> thumbnailRequest) {
    return (WebImageRequestBuilder<TranscodeType>) super.A0(thumbnailRequest);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> j(int resourceId) {
    return (WebImageRequestBuilder<TranscodeType>) super.j(resourceId);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> I0(RequestListener<TranscodeType> targetListener) {
    return (WebImageRequestBuilder<TranscodeType>) super.I0(targetListener);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> load(Uri uri) {
    return (WebImageRequestBuilder<TranscodeType>) super.load(uri);
  }

  /**
   * Takes any model object. The Uri and String overloads below cover the typed cases.
   */
  @Override
  public WebImageRequestBuilder<TranscodeType> K0(Object model) {
    return (WebImageRequestBuilder<TranscodeType>) super.K0(model);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> load(String string) {
    return (WebImageRequestBuilder<TranscodeType>) super.load(string);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> S() {
    return (WebImageRequestBuilder<TranscodeType>) super.S();
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> T(boolean optimize) {
    return (WebImageRequestBuilder<TranscodeType>) super.T(optimize);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> U() {
    return (WebImageRequestBuilder<TranscodeType>) super.U();
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> V() {
    return (WebImageRequestBuilder<TranscodeType>) super.V();
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> W() {
    return (WebImageRequestBuilder<TranscodeType>) super.W();
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> override(int overrideWidth, int overrideHeight) {
    return (WebImageRequestBuilder<TranscodeType>) super.override(overrideWidth, overrideHeight);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> priority(Priority priority) {
    return (WebImageRequestBuilder<TranscodeType>) super.priority(priority);
  }

  /**
   * Y ties the option to its value, so a mismatched pair fails at compile time.
   */
  @Override
  public <Y> WebImageRequestBuilder<TranscodeType> i0(d_2<Y> option, Y value) {
    return (WebImageRequestBuilder<TranscodeType>) super.i0(option, value);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> j0(i1.c_2 signature) {
    return (WebImageRequestBuilder<TranscodeType>) super.j0(signature);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
    return (WebImageRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> m0(boolean skipMemoryCache) {
    return (WebImageRequestBuilder<TranscodeType>) super.m0(skipMemoryCache);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> theme(Resources.Theme theme) {
    return (WebImageRequestBuilder<TranscodeType>) super.theme(theme);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> p0(i1.h_2<Bitmap> transformation) {
    return (WebImageRequestBuilder<TranscodeType>) super.p0(transformation);
  }

  @Override
  public WebImageRequestBuilder<TranscodeType> s0(boolean isRequired) {
    return (WebImageRequestBuilder<TranscodeType>) super.s0(isRequired);
  }

}
