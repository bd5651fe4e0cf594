/*
 * Builds a URL from one of several prefixes, starting at a random one and stepping round-robin on
 * advance.
 */
package app.core;

import java.util.List;
import java.util.Random;

public final class RotatingIndex {

  public RotatingIndex(UrlConfig urlConfig) {
    this.urlConfig = urlConfig;
  }

  public final synchronized String pick(List<String> urlPrefixes, String adPath) {
    // An out-of-range index, such as -1 or a shrunk list, triggers a fresh random pick; an empty
    // list makes nextInt throw.
    if (index < 0 || index >= urlPrefixes.size()) {
      Random r = new Random();
      index = r.nextInt(urlPrefixes.size());
    }
    return urlPrefixes.get(index) + adPath;
  }

  public final synchronized void advance(int max) {
    // With max 3 the index goes 0, 1, 2, 0; from -1 it becomes 0.
    index = (index + 1) % max;
  }

  public final UrlConfig urlConfig;
  public int index = -1;
}
