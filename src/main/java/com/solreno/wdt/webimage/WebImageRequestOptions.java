package com.solreno.wdt.webimage;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

import i1.c_2;
import i1.d_2;

/**
 * Each override only narrows the return type, so chained calls stay typed as
 * WebImageRequestOptions. The casts rely on the superclass returning this instance or a clone of
 * it.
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
  public WebImageRequestOptions g() {
    return (WebImageRequestOptions) super.g();
  }

  @Override
  public WebImageRequestOptions h() {
    return (WebImageRequestOptions) super.h();
  }

  @Override
  public WebImageRequestOptions downsample(DownsampleStrategy strategy) {
    return (WebImageRequestOptions) super.downsample(strategy);
  }

  @Override
  public WebImageRequestOptions j(int resourceId) {
    return (WebImageRequestOptions) super.j(resourceId);
  }

  @Override
  public WebImageRequestOptions k() {
    return (WebImageRequestOptions) super.k();
  }

  @Override
  public WebImageRequestOptions format(DecodeFormat decodeFormat) {
    return (WebImageRequestOptions) super.format(decodeFormat);
  }

  @Override
  public WebImageRequestOptions S() {
    return (WebImageRequestOptions) super.S();
  }

  @Override
  public WebImageRequestOptions T(boolean optimize) {
    return (WebImageRequestOptions) super.T(optimize);
  }

  @Override
  public WebImageRequestOptions U() {
    return (WebImageRequestOptions) super.U();
  }

  @Override
  public WebImageRequestOptions V() {
    return (WebImageRequestOptions) super.V();
  }

  @Override
  public WebImageRequestOptions W() {
    return (WebImageRequestOptions) super.W();
  }

  @Override
  public WebImageRequestOptions Z(int id) {
    return (WebImageRequestOptions) super.Z(id);

  }

  @Override
  public WebImageRequestOptions override(int overrideWidth, int overrideHeight) {
    return (WebImageRequestOptions) super.override(overrideWidth, overrideHeight);
  }

  @Override
  public WebImageRequestOptions priority(Priority priority) {
    return (WebImageRequestOptions) super.priority(priority);
  }

  /**
   * The value's type must match the option's type parameter Y, so a mismatched pair fails at
   * compile time.
   */
  @Override
  public <Y> WebImageRequestOptions i0(d_2<Y> option, Y value) {
    return (WebImageRequestOptions) super.i0(option, value);
  }

  @Override
  public WebImageRequestOptions j0(c_2 key) {
    return (WebImageRequestOptions) super.j0(key);
  }

  /**
   * Glide accepts multipliers from 0 to 1 inclusive and throws IllegalArgumentException outside
   * that range.
   */
  @Override
  public WebImageRequestOptions sizeMultiplier(float sizeMultiplier) {
    return (WebImageRequestOptions) super.sizeMultiplier(sizeMultiplier);
  }

  @Override
  public WebImageRequestOptions m0(boolean skipMemoryCache) {
    return (WebImageRequestOptions) super.m0(skipMemoryCache);
  }

  @Override
  public WebImageRequestOptions theme(Resources.Theme theme) {
    return (WebImageRequestOptions) super.theme(theme);
  }

  @Override
  public WebImageRequestOptions p0(i1.h_2<Bitmap> transformation) {
    return (WebImageRequestOptions) super.p0(transformation);
  }

  @Override
  public WebImageRequestOptions s0(boolean isRequired) {
    return (WebImageRequestOptions) super.s0(isRequired);
  }

  /**
   * The argument may be any options object. Its settings are merged into this one, and only the
   * result is this subclass.
   */
  @Override
  public WebImageRequestOptions apply(BaseRequestOptions<?> options) {
    return (WebImageRequestOptions) super.apply(options);
  }

  @Override
  public WebImageRequestOptions b() {
    return (WebImageRequestOptions) super.b();
  }

  @Override
  public WebImageRequestOptions c() {
    return (WebImageRequestOptions) super.c();
  }

  /**
   * Object.clone keeps the runtime class, so this cast holds. The casts in the other overrides
   * rely on the same thing whenever the superclass works on a copy.
   */
  @Override
  public WebImageRequestOptions clone() {
    return (WebImageRequestOptions) super.clone();
  }
}
