/*
 * Splits a storage path into a bucket (the first segment) and a key (the rest), and can give the
 * key back with a leading slash. getFullPath returns a FullPath value. Null or empty input maps to
 * the shared EMPTY_FULL_PATH, whose final fields cannot change.
 */
package com.valrinex.ats.api.model.v1.ak;

public class StorageSpecHelper {

  public static class FullPath {
    private final String mBucket;
    private final String mKey;

    public FullPath(final String pBucket, final String pKey) {
      this.mBucket = pBucket;
      this.mKey = pKey;
    }

    public String getBucket() {
      return mBucket;
    }

    public String getKey() {
      return mKey;
    }

    public String getKeyAsPath() {
      // Key "a/b" gives "/a/b"; a null or empty key gives "/".
      return "/" + (mKey == null ? "" : mKey);
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder("FullPath [/");
      // A null or empty bucket prints only the "FullPath [/" prefix, leaving out the key as well.
      if (mBucket != null && mBucket.length() > 0) {
        sb.append(mBucket).append(getKeyAsPath());
      }
      return sb.toString();
    }
  }

  public static final FullPath EMPTY_FULL_PATH = new FullPath("", "");

  public static FullPath getFullPath(final String pPath) {

    if (pPath == null) {
      return EMPTY_FULL_PATH;
    }

    if (pPath.length() == 0) {
      return EMPTY_FULL_PATH;
    }

    FullPath result = null;

    String path = pPath;

    // Strip off a leading "/"; the first segment is the bucket, the rest is the key.
    if (path.charAt(0) == '/') {
      path = path.substring(1);
    }

    // Only one leading slash is stripped: "//x" gives bucket "" and key "x". With no further slash
    // the whole string is the bucket and the key is "". "b/" gives bucket "b" and key "", and
    // "/b/k/l" gives bucket "b" and key "k/l".
    final int pos = path.indexOf('/');
    if (pos < 0) {
      result = new FullPath(path, "");
    } else {
      result = new FullPath(path.substring(0, pos), path.substring(pos + 1));
    }
    return result;
  }
}
