/*
 * Turns what page.js read from a page into the text a tool answers with: the title, the address,
 * and the page's words with its links, buttons and fields numbered as page.js numbered them. A
 * long page is cut into parts at line ends and read a part at a time, part 1 first; a part past
 * the last is refused. The notes Web kept of what the page did are said after the part.
 */
package dev.torvitia.hand.link;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A page read by page.js, as numbered text in parts. */
public final class Pages {

  /** The most characters in one part. */
  private static final int PART = 4_000;

  private Pages() {}

  /** Whether the page was still loading when it was read. */
  public static boolean loading(Map<?, ?> read) {
    return Boolean.TRUE.equals(read.get("loading"));
  }

  /** One part of the page, then the notes. */
  public static String text(Map<?, ?> read, int part, List<String> notes) throws Session.Refused {
    List<String> parts = parts(Json.string(read.get("text")));
    if (part < 1 || part > parts.size()) throw new Session.Refused("there is no part " + part
        + ": the page has " + parts.size() + (parts.size() == 1 ? " part" : " parts"));
    String title = Json.string(read.get("title")).strip();
    StringBuilder said = new StringBuilder(title.isEmpty() ? "" : title + "\n")
        .append(Json.string(read.get("url"))).append('\n');
    if (loading(read)) said.append("(still loading)\n");
    if (parts.size() > 1) said.append("[part ").append(part).append(" of ").append(parts.size())
        .append("; part 1 is the top]\n");
    said.append(parts.get(part - 1));
    for (String note : notes) said.append("\nNote: ").append(note);
    return said.toString();
  }

  /** The text in parts of at most PART characters, each ending at a line end where it has one. */
  private static List<String> parts(String text) {
    List<String> parts = new ArrayList<>();
    int from = 0;
    do {
      int end = Math.min(text.length(), from + PART);
      int line = text.lastIndexOf('\n', end - 1);
      if (end < text.length() && line > from) end = line + 1;
      parts.add(text.substring(from, end).strip());
      from = end;
    } while (from < text.length());
    return parts;
  }
}
