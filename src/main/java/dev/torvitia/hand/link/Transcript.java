/*
 * What a terminal has shown, with the lines typed into it, as one text. add appends what the
 * program printed; typed appends a line the person's side sent, as a terminal would echo it. The
 * terminal is idle while the text ends with the prompt, that is while Python waits for code.
 * part cuts the text into parts from the end, part 1 the newest, so a long output is read back a
 * part at a time; only the newest MOST characters are kept.
 */
package dev.torvitia.hand.link;

/** A terminal's text, read in parts. */
public final class Transcript {

  /** What Python shows when it waits for code. */
  public static final String PROMPT = ">>> ";
  /** The most characters kept, and the size of one part. */
  private static final int MOST = 200_000, PART = 3_000;

  private final StringBuilder shown = new StringBuilder();

  /** What the program printed. */
  public synchronized void add(String text) {
    shown.append(text);
    if (shown.length() > MOST) shown.delete(0, shown.length() - MOST);
  }

  /** A line sent to the terminal: code at the prompt, or input for what runs. */
  public synchronized void typed(String line, boolean atPrompt) {
    // At the prompt a code block of several lines is shown with the continuation marks Python's
    // own prompt would show.
    add((atPrompt ? line.replace("\n", "\n... ") : line) + "\n");
  }

  /** Whether the prompt is waiting for code. */
  public synchronized boolean idle() {
    return shown.length() >= PROMPT.length()
        && shown.substring(shown.length() - PROMPT.length()).equals(PROMPT);
  }

  /** One part of the text, part 1 the newest; null when there is no such part. */
  public synchronized String part(int n) {
    int parts = Math.max(1, (shown.length() + PART - 1) / PART);
    if (n < 1 || n > parts) return null;
    int end = shown.length() - (n - 1) * PART;
    String text = shown.substring(Math.max(0, end - PART), end);
    return parts == 1 ? text : "[part " + n + " of " + parts + "; part 1 is the newest]\n" + text;
  }

  public synchronized String text() {
    return shown.toString();
  }

  public synchronized void clear() {
    shown.setLength(0);
  }
}
