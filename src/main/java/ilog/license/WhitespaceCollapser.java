/*
 * Trims a string and replaces each run of whitespace characters inside it with a single space.
 */
package ilog.license;

/// R&eacute;duit les suites d'espaces blancs &agrave; un seul espace
///
final class WhitespaceCollapser
{
  static String collapseWhitespace(final String aString)
  {
    StringBuffer sbf = new StringBuffer();

    String theString = aString.trim();
    final int max = theString.length();
    boolean copied = false;

    for (int pos = 0; pos < max; pos++) {
      char c = theString.charAt(pos);
      // copied marks that a space was just written, so a run such as tab, newline, space yields
      // one space; the earlier trim keeps runs off both ends.
      if (Character.isWhitespace(c)) {
        if (!copied) {
          copied = true;
          sbf.append(' ');
        }
      } else {
        copied = false;
        sbf.append(c);
      }
    }
    return sbf.toString();
  }

  private WhitespaceCollapser()
  {
  }
}
