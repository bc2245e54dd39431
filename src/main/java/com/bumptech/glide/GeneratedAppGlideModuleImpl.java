package com.bumptech.glide;

import android.content.Context;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.solreno.wdt.webimage.WebImageGlideModule;
import com.solreno.wdt.webimage.WebImageRequestManager;
import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor would generate for WebImageGlideModule, written by hand: Glide
 * finds it by this name, applies the module and builds WebImageRequestManager instances, so the
 * casts in WebImages hold.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final WebImageGlideModule appGlideModule = new WebImageGlideModule();

  GeneratedAppGlideModuleImpl(Context context) {}

  @Override
  public void applyOptions(Context context, GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(Context context, Glide glide, Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @Override
  Set<Class<?>> getExcludedModuleClasses() {
    return Collections.emptySet();
  }

  @Override
  RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
    return WebImageRequestManager::new;
  }
}
