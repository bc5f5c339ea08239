/*
 * Checks a module against the keys held by Jlm2 and returns the result of the first key that
 * passes every filter. Options in the list set flags, the loop skips keys that fail them, and the
 * first match yields a JlmSuccess whose message may also be boxed on standard error. With no
 * match, a JlmFailure names the product and release. Message texts are kept with rotated letters
 * and turned back through ByteTransform.
 */
package ilog.license;

import java.util.ArrayList;

/// V&eacute;rification des licences d'un module aupr&egrave;s du registre des cl&eacute;s
///
public final class JlmRegistry
{
  /// D&eacute;code un texte &eacute;crit avec ses lettres tourn&eacute;es
  static String rotateLetters(String s)
  {
    // The bytes come from the platform default charset and are decoded with it again after the
    // transform.
    return new String(new ByteTransform(s.getBytes()).getData());
  }

  /// Cherche la premi&egrave;re cl&eacute; qui autorise le module
  /// @return un {@link JlmSuccess} pour cette cl&eacute;, sinon un {@link JlmFailure}
  public static JlmResult checkLicense(String moduleName,
                                       double version,
                                       int releaseDate,
                                       boolean development,
                                       ArrayList options)
  {
    boolean reEntry = false, strict = false, timeCheck = false, noBanner = false;

    // The list is raw, so each element is tested by class; elements of any other type are ignored,
    // and repeated options change nothing.
    for (Object option : options) {
      reEntry |= option instanceof ReEntryOption;
      strict |= option instanceof StrictOption;
      timeCheck |= option instanceof TimeCheckOption;
      noBanner |= option instanceof NoBannerOption;
    }
    String product = JlmUtilities.prettyProductName(moduleName);
    String release = JlmUtilities.prettyVersionName(version);

    // A ReEntryOption rereads the keys file before the search.
    for (JlmKey key : Jlm2.getInstance(reEntry).getKeys()) {
      int type = key.getLicenseType();
      int maintenanceEnd = key.getMaintenanceEnd();

      // A key is skipped when it is invalid, is for another module (unless named "*"), has a lower
      // version (a 7.5 key fails a check for 8.0), or has a type the flags exclude. A maintenance
      // end of 0 always passes the time check; 20091231 fails it against release 20261201.
      if (!key.isLicenseValid() ||
          !(key.getModuleName().equals(moduleName) || key.getModuleName().equals("*")) ||
          key.getModuleVersion() < version ||
          (development && (type == 1 || type == 8)) ||
          (strict && (type == 1 || type == 2)) ||
          (timeCheck && maintenanceEnd != 0 && maintenanceEnd < releaseDate))
        continue;
      String message =
          LocalizedText.formatMessage(rotateLetters("{0} {1}: {2} cztvejv ({3})"),
                                      new Object[] {
                                      product, release,
                                      JlmKey.getLicenseTypeName(type),
                                      key.getExpirationText()});
      if (!noBanner && key.getBannerFlag())
        printBanner(message);
      return new JlmSuccess(message);
    }
    return new JlmFailure(LocalizedText.
        formatMessage(rotateLetters("{0} {1}: ef mrczu cztvejv bvp"),
                      new Object[] {product, release}));
  }

  /// Affiche le message dans un cadre sur la sortie d'erreur
  private static void printBanner(String message)
  {
    StringBuffer rule = new StringBuffer("+");

    // Two more dashes than the text width cover the spaces in "| message |"; a width of 10 gives
    // 12 dashes, so the rule and the middle line are both 14 columns.
    for (int i = LocalizedText.displayWidth(message) + 2; i > 0; i--)
      rule.append('-');
    rule.append('+');
    System.err.println(rule);
    System.err.println("| " + message + " |");
    System.err.println(rule);
  }
}
