/*
 * Helpers over the license registry for display and evaluation status. getAllValidKeys takes the
 * registry's key array and drops every key whose isLicenseValid check fails. getEvalDaysLeft
 * builds on that list: it rechecks each key of type 1 or 2 with a fixed option list and turns the
 * earliest expiration among the failing keys into whole days. The other two methods only format
 * product names and versions.
 */
package ilog.license;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/// Fonctions de support classique
///
public class JlmUtilities
{
  public static JlmKey[] getAllValidKeys()
  {
    Jlm2 registry = Jlm2.getInstance(false);
    JlmKey[] keyList = registry.getKeyArray();
    final int keyMax = keyList.length;
    int invalid = 0;

    // Invalid entries are set to null and counted in the array that getKeyArray returned, so the
    // second pass can size the result exactly.
    for (int keyCursor = 0; keyCursor < keyMax; keyCursor++)
      if (!keyList[keyCursor].isLicenseValid()) {
        keyList[keyCursor] = null;
        invalid++;
      }
    // if all keys are valid, no need to reallocate
    if (invalid > 0) {
      // Example: 5 keys with 2 invalid give a new array of 3, filled in their original order.
      JlmKey[] validList = new JlmKey[keyMax - invalid];

      int validCursor = 0;

      for (int keyCursor = 0; keyCursor < keyMax; keyCursor++)
        if (keyList[keyCursor] != null)
          validList[validCursor++] = keyList[keyCursor];
      keyList = validList;
    }
    return keyList;
  }

  /// known product name conversions
  public static String prettyProductName(String origName)
  {
    String prod = origName;

    // substring(11) keeps whatever follows the 11-character prefix.
    if (origName.startsWith("FabPowerOps"))
      prod = "Fab-PowerOps" + origName.substring(11);
    if (origName.equals("JTGO"))
      prod = "JViews-TGO";
    else if (origName.equals("JViews-Maps-Defense"))
      prod = "JViews-Maps-for-Defense";
    else if (origName.equals("JViews-GL-Eclipse"))
      prod = "JViews-Graph-Layout-for-Eclipse";
    // Dashes and slashes become spaces before the prefix tests, so the next test sees the dash
    // inserted above as a space.
    prod = prod.replace('-', ' ').replace('/', ' ');
    if (prod.startsWith("Fab PowerOps"))
      prod = "ILOG " + prod;
    else
      prod = "IBM ILOG " + prod;
    if (prod.endsWith(" Source"))
      prod += " Code";
    return prod;
  }

  public static String prettyVersionName(double version)
  {
    // US symbols keep the decimal separator a dot whatever the default locale, and the pattern
    // gives exactly one decimal.
    DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
    DecimalFormat versionFmt = new DecimalFormat("0.0", symbols);

    return versionFmt.format(version);
  }

  /// find the earliest expiration date among eval keys, turn to days left
  public static int getEvalDaysLeft()
  {
    // Find the valid keys for the product
    JlmKey[] keyList = JlmUtilities.getAllValidKeys();
    ArrayList options = new ArrayList();

    options.add(new TimeCheckOption());
    options.add(new ReEntryOption());
    options.add(new StrictOption());
    options.add(new NoBannerOption());

    // Keep the evaluation keys whose check does not succeed
    ArrayList<JlmKey> evalKeyList = new ArrayList<JlmKey>();
    for (int keyCursor = 0; keyCursor < keyList.length; keyCursor++) {
      JlmKey key = keyList[keyCursor];
      if ((key.getLicenseType() == 1 ||
           key.getLicenseType() == 2))
      {
        JlmResult result =
            JlmRegistry.checkLicense(key.getModuleName(), key.getModuleVersion(), 20040000, key.getLicenseType() != 1, options);

        // Only keys whose check fails are kept, so a key that passes with these options never
        // affects the day count.
        if (!(result instanceof JlmSuccess))
          evalKeyList.add(key);
      }
    }

    // Find the earliest expiration date
    Date maxDate = null;
    for (int keyCursor = 0; keyCursor < evalKeyList.size(); keyCursor++) {
      JlmKey key = evalKeyList.get(keyCursor);
      Date date = key.getExpirationDate();

      // maxDate ends up as the earliest non-null expiration; keys with no date are skipped.
      if (date != null)
        if (maxDate == null)
          maxDate = date;
        else if (date.before(maxDate))
          maxDate = date;
    }

    // -1 means no failing evaluation key had an expiration date.
    if (maxDate == null)
      return -1;
    else {
      Date today = new Date();
      double delta = maxDate.getTime() - today.getTime();

      // 86400000 ms is one day; floor rounds down, so 1.5 days left gives 1 and a past date gives
      // a negative count.
      return (int) Math.floor(delta / 86400000.0);
    }
  }
}
