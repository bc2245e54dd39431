package request;

import android.content.Context;
import com.bumptech.glide.load.Key;
import java.security.MessageDigest;

/**
 * A cloud image to fetch: its URL and access token, and a cache key of file id and size that
 * names it in Glide's caches and in ImageEtagCache, whatever URL or token it is fetched with.
 */
public class FetchRequest implements Key {
  private final Context context;
  private final String cacheKey;
  private String url;
  private String accessToken;
  private boolean retried;
  private boolean forceRefresh;

  public FetchRequest(Context context, String fileId, String url, String size, int width,
      int height) {
    this.context = context;
    this.cacheKey = fileId + "_" + size;
    this.url = url;
  }

  public Context getContext() {
    return context;
  }

  public String getCacheKey() {
    return cacheKey;
  }

  public boolean getForceRefresh() {
    return forceRefresh;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  public boolean isRetried() {
    return retried;
  }

  public void setRetried(boolean retried) {
    this.retried = retried;
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    messageDigest.update(cacheKey.getBytes(CHARSET));
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof FetchRequest && cacheKey.equals(((FetchRequest) other).cacheKey);
  }

  @Override
  public int hashCode() {
    return cacheKey.hashCode();
  }
}
