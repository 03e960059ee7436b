/*
 * Partial until the web window's issue is resolved: only what Web calls, refusing every read.
 */
package dev.torvitia.hand.link;

import java.util.List;
import java.util.Map;

/** A page read by page.js, as numbered text in parts. */
public final class Pages {

  private Pages() {}

  public static boolean loading(Map<?, ?> read) {
    return false;
  }

  public static String text(Map<?, ?> read, int part, List<String> notes) throws Session.Refused {
    throw new Session.Refused("pages can't be read yet");
  }
}
