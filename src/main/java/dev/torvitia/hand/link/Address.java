/*
 * Judges a typed web address and returns a sentence saying why it must not be opened, or null when
 * it may. problem parses the text as a URI and keeps only http and https addresses that have an
 * authority and no user part. It then hands the raw authority to hostProblem, which refuses IPv6
 * literals, bare names and local name endings. hostProblem also refuses IPv4 hosts that are not
 * plain dotted decimal or that fall in private, loopback, multicast or test ranges.
 */
package dev.torvitia.hand.link;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Decides which web addresses may be opened: only http and https pages
 * outside this phone and its local network.
 */
public final class Address {

  // The same message for every local target.
  private static final String LOCAL =
      "a page on this phone or its local network is not opened";

  // Name endings that only exist on local networks.
  private static final String[] LOCAL_ENDINGS = {
      ".localhost", ".local", ".lan", ".internal", ".home.arpa", ".torvitia"
  };

  private Address() {}

  /** Why the address must not be opened, as a sentence, or null if it may. */
  public static String problem(String raw) {
    URI uri;
    try {
      // a backslash is read as a slash, as the web window reads it; other characters a URI does
      // not accept are replaced before parsing
      uri = new URI((raw == null ? "" : raw.trim()).replace('\\', '/').replaceAll("[ |^`{}\"<>]", "_"));
    } catch (URISyntaxException e) {
      return "that is not a web address";
    }

    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
    String host = uri.getRawAuthority();  // exactly as written, with port and all

    if (!(scheme.equals("http") || scheme.equals("https")) || host == null) {
      return "only http:// and https:// pages can be opened";
    }
    if (host.contains("@")) {
      return "an address with a name in front of the site is not opened";
    }
    return hostProblem(host);
  }

  private static String hostProblem(String authority) {
    // IPv6 literals are never opened
    if (authority.startsWith("[")) return LOCAL;

    // only the host is judged: the port and trailing dots are dropped
    String host = authority.replaceFirst(":[0-9]*$", "")
        .toLowerCase(Locale.ROOT).replaceFirst("\\.+$", "");
    // Example: "Example.COM.:8080" became "example.com" above; a colon still left, as in an
    // unbracketed IPv6 form, or a zone "%" is refused here.
    if (host.isEmpty() || host.contains(":") || host.contains("%")) return "that is not a web address";

    if (!host.contains(".")) return LOCAL;  // a single name, no domain
    for (String ending : LOCAL_ENDINGS) {
      if (host.endsWith(ending)) return LOCAL;
    }

    // A host made only of digits, dots, x and hex letters is read as an
    // IPv4 address, unless its last label is all letters (a domain name).
    if (!host.matches("[0-9.xa-f]+") || host.matches(".*\\.[a-f]+")) return null;

    // Only plain dotted decimal is accepted; shortened, hex and octal
    // spellings of an address are refused.
    String[] parts = host.split("\\.");
    // "0x7f.1" and "127.1" have two parts and are refused here.
    if (parts.length != 4) return "that address is not opened";
    int[] a = new int[4];
    for (int i = 0; i < 4; i++) {
      // The pattern refuses leading zeros such as "010", and the assignment stores each octet in a
      // for the range checks.
      if (!parts[i].matches("0|[1-9][0-9]{0,2}") || (a[i] = Integer.parseInt(parts[i])) > 255)
        return "that address is not opened";
    }

    int one = a[0];
    if (one == 0 || one == 10 || one == 127 || one >= 224) return LOCAL;
    if (one == 100 && a[1] >= 64 && a[1] < 128) return LOCAL;      // CGNAT
    if (one == 169 && a[1] == 254) return LOCAL;                   // link-local
    if (one == 172 && a[1] >= 16 && a[1] < 32) return LOCAL;
    if (one == 192 && a[1] == 168) return LOCAL;
    if (one == 192 && a[1] == 0 && (a[2] == 0 || a[2] == 2)) return LOCAL;  // IETF assignments, TEST-NET-1
    if (one == 198 && (a[1] == 18 || a[1] == 19)) return LOCAL;    // benchmark network
    if (one == 198 && a[1] == 51 && a[2] == 100) return LOCAL;     // TEST-NET-2
    if (one == 203 && a[1] == 0 && a[2] == 113) return LOCAL;      // TEST-NET-3
    return null;
  }
}
