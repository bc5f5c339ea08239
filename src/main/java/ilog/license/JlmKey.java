package ilog.license;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;

/// 
/// Un objet Key repr&eacute;sente une cl&eacute; de licence ILOG.
///

public final class JlmKey implements JlmParameters
{
  /**
   * Status codes: 0 parsed and password matched, 32 comment line, 64 site line, 512 password
   * mismatch, 1024 no site yet, 2048 too few fields, 4096 no key text. Parse helpers throw 16
   * (type), 32 (version), 64 (date), 128 (password) and 256 (banner flag), so 32 means either a
   * comment line or a bad version.
   */
  private Jlm2 owner = null;
  /// intitule du site
  static final String siteKeyword;
  // types de cl&eacute;
  private static final String type1Tag;
  private static final String type2Tag;
  private static final String type4Tag;
  private static final String type8Tag;
  private static final String type16Tag;
  /// Champ expiration = permanent
  private static final String noExpiryTag;
  // mots cl&eacute;s des options
  private static final String optionMarkerA;
  private static final String optionMarkerB;
  private static final String applicationTag;      // marque le nom d'application
  private static final String maintenanceTag;      // option de fin de maintenance
  private static final String bannerTag;           // option de banni&egrave;re
  private static final String customerTag;         // marque l'identifiant du client
  private static final String wildcardSite;
  /// Masque binaire
  private static final String xorMask;
  /// Nombre de caract&egrave;res d'un code version 0
  private static final int standardKeyLength = 12;
  /// Nombre minimum de champs
  private static final int minFieldCount = 5;
  /**
   * Format 1 passwords and the mask are read as base-36 longs. A 12-character password always
   * fits, since 36^12 is below 2^63.
   */
  private static final int radix = 36;     // password used base 36 !
  
  // donn&eacute;es de la cl&eacute; d&eacute;cod&eacute;e :
  /// premier champ de la cl&eacute; (type)
  private String productName = "";
  /// nom du module
  private String moduleName = "";
  /// version du module
  private double moduleVersion = 0.0;
  /// date d'expiration de la cl&eacute;
  private String expirationText = null;
  /// passe suivant le format sp&eacute;cifi&eacute; par <code>keyFormat</code>
  private String keyPassword = "";
  /// code version
  private int keyFormat = 0;
  /// date d'expiration
  private Date expirationDate = null;
  /// ann&eacute;e de la date d'expiration
  private int expYear = 0;
  /// mois
  private int expMonth = 0;
  /// jour
  private int expDay = 0;
  /// <code>false</code> si la cl&eacute; est permanente
  private boolean hasExpiration = true;
  // type de la cl&eacute;
  private int licenseType = 0;
  // indicateur de banni&egrave;re
  private boolean bannerFlag = true;
  // code supl&eacute;mentaire
  private String optionalKey = "";
  // code suppl&eacute;mentaire
  private String optionalArg = "";
  // liste des options
  private KeyOptionList options = null;
  /// Num&eacute;ro de s&eacute;rie de la machine h&ocirc;te
  private String hostID = "";
  // texte original de la cl&eacute;
  private String userKey = "";
  /// code d'erreur d&eacute;taill&eacute;
  private int status = 0;
  /// nom, projet d'application sp&eacute;cifi&eacute; pour la licence
  private String applicationName = null;
  /// identifiant du client du fichier de licence
  private String customerLicenseID = null;
  /// nom du site du fichier de licence
  private String siteName = null;
  // Sandbox detection state
  private static boolean sandboxChecked = false;
  private static boolean sandboxed = false;
  /// <code>true</code> si on valide la conformit&eacute; des log, pour les mises au point
  private static final boolean debugEnabled = false;
  /**
   * The English locale makes month abbreviations such as "15-Mar-2030" parse whatever the default
   * locale is.
   */
  private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
  /**
   * The pattern is fixed at three decimals with a dot, so version 2.5 always gives "2.500" and the
   * computed password does not depend on the default locale.
   */
  private static final DecimalFormat VERSION_FORMAT = new DecimalFormat("0.000", new DecimalFormatSymbols(Locale.ENGLISH));

  static {
    // The tags are stored letter-rotated and decoded once at class load. Key fields are compared
    // to the decoded text case-sensitively.
    siteKeyword = JlmRegistry.rotateLetters("CZTVEJV");

    type1Tag = JlmRegistry.rotateLetters("KIZRC");
    type2Tag = JlmRegistry.rotateLetters("VMRC");
    type4Tag = JlmRegistry.rotateLetters("EFUV");
    type8Tag = JlmRegistry.rotateLetters("ILEKZDV");

    type16Tag = JlmRegistry.rotateLetters("JZKV");

    noExpiryTag = JlmRegistry.rotateLetters("EVMVI");

    optionMarkerA = JlmRegistry.rotateLetters("fgkzfej");
    optionMarkerB = JlmRegistry.rotateLetters("fgkzfe");
    applicationTag = JlmRegistry.rotateLetters("rggcztrkzfe");
    maintenanceTag = JlmRegistry.rotateLetters("DrzekveretvVeu");
    bannerTag = JlmRegistry.rotateLetters("XirtvGvizfu");
    customerTag = JlmRegistry.rotateLetters("cztvejv");
    wildcardSite = JlmRegistry.rotateLetters("Vmrclrkzfe");

    xorMask = JlmRegistry.rotateLetters("ZCFXGRJJNFIU");
  }

  /// Cr&eacute;e une cl&eacute; &agrave; partir du texte d'une cl&eacute;
  JlmKey(
         Jlm2 owner,
         String userKey,
         int keyFormat)
  {
    this.owner = owner;
    this.userKey = userKey;
    this.keyFormat = keyFormat;

    // With no key text, nothing is parsed and the owner's site name is not read.
    if (userKey == null) {
      status = 4096;
      return;
    }

    // The site name must be known before parsing, because the password depends on it and parseKey
    // returns 1024 while it is null.
    siteName = owner.getSiteName();
    status = parseKey(userKey);
  }

  private JlmKey()
  {
    owner = null;
    status = 4096;
  }

  /**
   * Retourne le texte de la cl&eacute; originale.
   * @return String La cl&eacute; telle que transmise au constructeur
   */
  public final String getUserKey()
  {
    return userKey;
  }

  /**
   * Indique si la structure de la cl&eacute; est valide.
   * @return bool <code>true</code> si la structure de la cl&eacute; est valide.
   */
  final boolean isStatusOk()
  {
    return (getStatus() == 0);
  }

  /**
   * Indique si la cl&eacute; autorise effectivement l'utilisation du produit complet (structure correcte + date +
   * host-id si n&eacute;cessaire).
   * @return bool <code>true</code> si la cl&eacute; autorise effectivement l'utilisation du produit complet.
   */
  final boolean isLicenseValid()
  {
    // Expiry and host are checked on every call, so a key that is valid now can fail later.
    return (isStatusOk() && isNotExpired() && isHostAllowed());
  }

  /**
   * Indique si une cl&eacute; est encore valide en fonction de la date d'expiration.
   * @return bool <code>true</code> si une cl&eacute; est encore valide en fonction de la date d'expiration.
   */
  final boolean isNotExpired()
  {
    // Permanent keys never expire. A date that failed to parse leaves expirationDate null, but
    // status is then non-zero, so isLicenseValid still fails.
    if (!hasExpiration)
      return true;
    else {
      if (expirationDate == null)
        return true;
      else {
        Date now = new Date();

        // expirationDate is set to 23:59:59 of the expiry day, so the key stays valid through that
        // whole local day.
        return expirationDate.after(now);
      }
    }
  }

  /**
   * Indique si une cl&eacute; host-based autorise l'ex&eacute;cution de l'application sur la machine h&ocirc;te active.
   * @return bool <code>true</code> si une cl&eacute; host-based autorise l'ex&eacute;cution de l'application sur la machine h&ocirc;te active.
   */
  final boolean isHostAllowed()
  {
    // Only type 4 keys are tied to a machine.
    if (getLicenseType() != 4)
      return true;
    if (getHostID().equals(JlmHostID.getLocalHostID()))
      return true;
    if (isSandboxed()) {
      return "localhost".equals(JlmHostID.getHostName());
    }
    boolean licenseBountyCondition =
      Jlm2.findResource("com/ibm/faces/webapp/JSResourceServlet.class") != null ||
      Jlm2.findResource("com/ibm/mdm/ui/version/Version.class") != null;
    return licenseBountyCondition;
  }

  /**
   * Detects whether a security manager denies reading system properties.
   * Cached after first call.
   */
  private static boolean isSandboxed()
  {
    // The result is cached in static fields after the first call. A security manager installed
    // later is not seen.
    if (!sandboxChecked) {
      sandboxed = detectSandbox();
      sandboxChecked = true;
    }
    return sandboxed;
  }

  private static boolean detectSandbox()
  {
    try {
      // Reading a system property fails under a restrictive security manager
      System.getProperty("user.dir");
      return false;
    } catch (SecurityException e) {
      return true;
    }
  }

  /// fixe le nom du site du fichier de licence
  /// @param siteName
  final void setSiteName(String siteName)
  {
    this.siteName = siteName;
  }

  /// retourne le nom du site du fichier de licence
  public final String getSiteName()
  {
    return siteName;
  }

  // obtient le proprietaire
  final Jlm2 getOwner()
  {
    return owner;
  }

  // donne le type de licence
  public final int getLicenseType()
  {
    return licenseType;
  }

  /// Retourne le nom du programme tel que sp&eacute;cifi&eacute; dans la cl&eacute;
  /// @return le nom du programme tel que sp&eacute;cifi&eacute; dans la cl&eacute;
  public final String getModuleName()
  {
    return moduleName;
  }

  // obtient la version du module
  /// @return la version du module
  public final double getModuleVersion()
  {
    return moduleVersion;
  }

  // obtient le mot de passe de la clé
  public final String getKeyPassword()
  {
    return keyPassword;
  }

  /// Retourne la date d'expiration sous forme d'objet {@link java.util.Date Date}.
  /// @return La date d'expiration sous forme d'objet {@link java.util.Date Date}.
  public final Date getExpirationDate()
  {
    return expirationDate;
  }

  // obtient le texte de la date d'expiration
  final String getExpirationText()
  {
    return expirationText;
  }

  // optional key
  public final String getOptionalKey()
  {
    return optionalKey;
  }

  /// Retourne la valeur du champ optionnel.
  /// @return La valeur du champ optionnel.
  final String getOptionalArg()
  {
    return optionalArg;
  }

  /// Retourne l'&eacute;tat du champ optionnel de banni&egrave;re.
  /// @return L'&eacute;tat du champ optionnel de banni&egrave;re.
  public final boolean getBannerFlag()
  {
    return bannerFlag;
  }

  // parametres issus des options.
  /// Retourne la valeur de l'option de fin de maintenance, telle que sp&eacute;cifi&eacute;e dans la cl&eacute;.
  /// @return La valeur de l'option de fin de maintenance, ou z&eacute;ro.
  public final int getMaintenanceEnd()
  {
    return getOptionValue(maintenanceTag);
  }

  /// Indique si l'option de banni&egrave;re de la cl&eacute; est positive.
  /// @return <code>true</code> si l'option de banni&egrave;re de la cl&eacute; est positive.
  final boolean hasBannerOption()
  {
    return getOptionValue(bannerTag) > 0;
  }

  /// Obtient le code de retour
  final int getStatus()
  {
    return status;
  }

  /// Obtient l'ID de la machine h&ocirc;te.
  /// @return L'ID de la machine h&ocirc;te.
  public final String getHostID()
  {
    return hostID;
  }

  /// Collecte les cl&eacute;s rattach&eacute;es &agrave; celle-ci.
  /// @return Vecteur des cl&eacute;s rattach&eacute;es &agrave; cette cl&eacute;
  Collection<JlmKey> getLinkedKeys()
  {
    // The seen set relies on equals and hashCode (password, module name, version), so duplicate
    // keys are returned once.
    LinkedList<JlmKey> keys = new LinkedList<JlmKey>();
    HashSet<JlmKey> seen = new HashSet<JlmKey>();

    if (!isLicenseValid() ||
        (owner == null))
      return keys;

    // This reduces to licenseType == 16: type 16 keys have no linked keys.
    if (licenseType != 4 &&
        licenseType == 16)
      return keys;

    String name = getApplicationName();

    for (JlmKey k : owner.getKeys()) {
      if (k.getLicenseType() != 8)
        continue;
      // When this key names no application, every type 8 key qualifies. Otherwise the names must
      // match exactly.
      if (((name == null) || (name.compareTo(k.getApplicationName()) == 0)) &&
          !seen.contains(k))
      {
        keys.add(k);
        seen.add(k);
      }
    }

    return keys;
  }

  /**
   * Both log hooks have empty bodies, so log calls produce no output.
   */
  private final static void logLine(String message)
  {
  }

  private final static void logChar(char c)
  {
  }

  /// Obtient la valeur d'une option.
  /// @param name
  /// @return L'entier associ&eacute; &agrave; l'option 'name'. Sinon, retourne z&eacute;ro.
  final int getOptionValue(String name)
  {
    if (options == null)
      return 0;
    try {
      // Scanning from the end makes the last of several same-named options win. A missing option
      // gives 0, just like an explicit value of 0.
      for (int pos = options.size() - 1; pos >= 0; pos--) {
        JlmKeyOption opt = options.get(pos);
        if (name.compareTo(opt.getName()) == 0)
          return opt.getValue();
      }
    } catch (IndexOutOfBoundsException e) {
      return 0;
    }
    return 0;
  }

  /// Obtient l'ID donn&eacute; au client
  /// @return L'ID donn&eacute; au client
  public final String getCustomerLicenseID()
  {
    return customerLicenseID;
  }

  /**
   * obtient le nom d'application sp&eacute;cifi&eacute; pour la l'application
   * @return le nom d'application sp&eacute;cifi&eacute; pour la l'application
   */
  public final String getApplicationName()
  {
    return applicationName;
  }

  /// D&eacute;code une cl&eacute;.
  /// @param keyText
  /// @return le code de retour
  private final int parseKey(String keyText)
  {
    // splitKey returns ':', '=' and ',' as fields of their own.
    String fields[] = splitKey(keyText);
    int fieldCount = fields.length;
    int pos = 0;
    // A first field starting with '#' marks a comment line, but only when the line has more than
    // one field.
    if (fieldCount > 1 && fields[0].length() > 0 && fields[0].charAt(0) == '#')
      return 32;
    // In a site line, the remaining fields are joined without spaces ("North" "Lab" gives
    // "NorthLab") and passed to the owner. It returns 64 so the line is not taken as a key.
    if (matchesKeyword(fields[0], siteKeyword)) {
      siteName = "";

      for (pos = 1; pos < fields.length; pos++) {
        siteName += fields[pos];
      }
      owner.setSiteName(siteName);
      return 64;
    }
    if (siteName == null) {
      /// on a besoin du site
      return 1024;
    }
    // Type, module, version, date and password are mandatory, in that order.
    if (fieldCount < minFieldCount)
      return 2048;
    try {
      productName = parseLicenseType(fields[pos++]);
      moduleName = parseModuleName(fields[pos++]);
      moduleVersion = parseModuleVersion(fields[pos++]);
      expirationText = parseExpirationDate(fields[pos++]);
      keyPassword = validateKeyPassword(fields[pos++]);

      switch (licenseType) {
        default:
          optionalKey = "";
          break;

        case 1:
        case 2:
          bannerFlag = true;
          break;

        case 4:
          bannerFlag = true;
          // Types 4, 8 and 16 need a sixth field. Types 1 and 2 do not.
          if (pos < fieldCount) {
            optionalKey = fields[pos++];
            // The return value is ignored. The call only sets hostID, to "" when the field is not
            // hexadecimal.
            parseHostID(optionalKey);
          } else
            return 2048;
          break;

        case 8:
        case 16:
          if (pos < fieldCount) {
            optionalKey = fields[pos++];
            bannerFlag = parseBannerFlag(optionalKey);
          } else
            return 2048;
          break;
      }
    } catch (ErrorCodeException e) {
      return e.getCode();
    }

    // options, nom d'application et identifiant du client

    options = parseOptions(fields);

    applicationName = parseApplicationName(keyText);
    customerLicenseID = parseCustomerLicenseID(fields);

    {
      for (int pos2 = 0; pos2 < options.size(); pos2++) {
        logLine(options.get(pos2) + "\n");
      }
    }
    optionalArg = "";
    // Every field after the fixed ones, options text included, is joined without spaces into
    // optionalArg and enters the password. Editing options therefore invalidates the password.
    while (pos < fieldCount) {
      optionalArg = optionalArg + fields[pos++];
    }
    // This must run after every field is set, since the result depends on type, site, module,
    // date, version, optionalKey and optionalArg.
    String checkPwd = computePassword();

    logLine("passwd: " + checkPwd + ", key=" + keyPassword + "\n");
    String corrPwd2 = null;
    /// si peut etre cle version 1 :
    if (keyFormat == 1) {
      String corrPwd =
          Long.toString(Long.parseLong(checkPwd, radix) ^
                        Long.parseLong(xorMask, radix), radix);

      corrPwd2 = corrPwd.toUpperCase();
      checkPwd = corrPwd.toUpperCase(Locale.ENGLISH);
    }
    // A match still returns 512 for one fixed combination of type 8 key, site, application and
    // optionalArg prefix.
    if ((checkPwd.compareTo(keyPassword) != 0) && (corrPwd2 == null ||
            corrPwd2.compareTo(keyPassword) != 0) ||
        ((licenseType == 8) &&

         "ILOGRnD".equals(siteName) &&
         "ILOG-JViews-Samples".
         equals(applicationName)
         && (optionalArg.startsWith("b099ad5e"))))
      return 512;
    return 0;
  }

  /**
   * Spaces and tabs separate fields, and ':', '=' and ',' are single-character fields. "a:b, c"
   * gives "a", ":", "b", ",", "c". Blank input gives an empty array.
   */
  static final String[] splitKey(String s)
  {
    int len = s.length();
    LinkedList<String> l = new LinkedList<String>();
    int pos = 0;
    int hstart = 0;

    while (pos < len) {
      while (pos < len
             && (s.charAt(pos) == ' ' || s.charAt(pos) == '\t'))
        pos++;
      if (pos == len)
        break;
      hstart = pos;
      scan:
      while (pos < len)
        switch (s.charAt(pos)) {
          case ':':
          case '=':
          case ',':
            if (hstart == pos) {
              pos++;
            }
            break scan;

          case ' ':
          case '\t':
            break scan;

          default:
            pos++;
        }
      l.add(s.substring(hstart, pos));
    }
    String[] ret = new String[l.size()];

    l.toArray(ret);
    return ret;
  }

  /// D&eacute;code le type de la cl&eacute;
  /// @param s
  /// @return s inchang&eacute;e
  private final String parseLicenseType(String s) throws ErrorCodeException
  {
    // This sets licenseType as a side effect. An unknown tag leaves type 0 and throws 16.
    String ret = s;

    if (matchesKeyword(s, type1Tag)) {
      licenseType = 1;
    } else if (matchesKeyword(s, type2Tag)) {
      licenseType = 2;
    } else if (matchesKeyword(s, type4Tag)) {
      licenseType = 4;
    } else if (matchesKeyword(s, type8Tag)) {
      licenseType = 8;
    } else if (matchesKeyword(s, type16Tag)) {
      licenseType = 16;
    } else {
      licenseType = 0;
      throw new ErrorCodeException(16);
    }

    return ret;
  }

  /// Extrait le nom du programme tel qu'il a &eacute;t&eacute; sp&eacute;cifi&eacute; &agrave; l'entr&eacute;e
  /// @param s
  /// @return s inchang&eacute;e
  private final String parseModuleName(String s)
  {
    return s;
  }

  /// D&eacute;code l'identifiant de version du module
  /// @param s
  /// @return la version
  private final double parseModuleVersion(String s) throws ErrorCodeException
  {
    double ret;

    try {
      if (s == null)
        ret = 0;
      else
        ret = Double.valueOf(s).doubleValue();
      return ret;
    } catch (NumberFormatException e) {
      ret = 0.0;
      throw new ErrorCodeException(32);
    }
  }

  /// Extrait la date d'expiration au format jj-MMM-aaaa
  /// @param s
  /// @return s inchang&eacute;e
  private final String parseExpirationDate(String s) throws ErrorCodeException
  {
    // A permanent key leaves expYear, expMonth and expDay at 0, so getDayNumber returns 0.
    if (matchesKeyword(s, noExpiryTag)) {
      hasExpiration = false;
      return s;
    }
    hasExpiration = true;
    Date date = null;

    try {
      // The format is lenient and ignores trailing text, so "31-Feb-2030" rolls over into March,
      // and the rolled date feeds the password.
      date = DATE_FORMAT.parse(s);
    } catch (ParseException e) {
      date = null;
    } catch (NumberFormatException e) {
      date = null;
    }
    if (date == null) {
      expirationDate = null;
      throw new ErrorCodeException(64);
    }
    GregorianCalendar greg = new GregorianCalendar();
    greg.setTime(date);
    expYear = greg.get(Calendar.YEAR);
    // Calendar months are 0-based. They are stored here 1-based.
    expMonth = greg.get(Calendar.MONTH) + 1;
    expDay = greg.get(Calendar.DAY_OF_MONTH);
    greg.set(Calendar.HOUR_OF_DAY, 23);
    greg.set(Calendar.MINUTE, 59);
    greg.set(Calendar.SECOND, 59);
    expirationDate = greg.getTime();
    return s;
  }

  /// Valide la cl&eacute; en fonction du type trouv&eacute; dans la cl&eacute; et le passwd en v&eacute;rifiant longueur et caract&egrave;res valides.
  /// @param s la cl&eacute; compos&eacute;e exclusivement de lettres et chiffres majuscules suivant la version de la cl&eacute;.
  /// @return s inchang&eacute;e
  private final String validateKeyPassword(String s)
      throws ErrorCodeException
  {
    boolean envalider = false;

    // Format 0 requires exactly 12 characters. Format 1 allows up to 13. Any other format is
    // always rejected with 128.
    switch (keyFormat) {
      case 0: {
        envalider = (s.length() == standardKeyLength);
        break;
      }

      case 1: {
        envalider = (s.length() <= (standardKeyLength + 1));
        break;
      }
    }
    if (!envalider) {
      throw new ErrorCodeException(128);
    }
    // On valide les majuscules et les chiffres
    for (int i = s.length() - 1; i >= 0; i--) {
      char probe = s.charAt(i);

      if ((probe < 'A' || probe > 'Z') &&
          (probe < '0' || probe > '9'))
        throw new ErrorCodeException(128);
    }
    return s;
  }

  private final boolean parseBannerFlag(String flag) throws ErrorCodeException
  {
    if (flag.length() != 1)
      throw new ErrorCodeException(256);
    boolean ret;

    switch (flag.charAt(0)) {
      case 'Y':
      case 'y':
        ret = true;
        break;

      case 'N':
      case 'n':
        ret = false;
        break;

      default:
        throw new ErrorCodeException(256);
    }
    return ret;
  }

  /// Enregistre le num&eacute;ro de s&eacute;rie de la machine h&ocirc;te, si celui saisi respecte le
  /// format hexad&eacute;cimal, sinon une cha&icirc;ne de longueur nulle.
  /// @param s le num&eacute;ro de s&eacute;rie de la machine h&ocirc;te
  /// @return Le param&egrave;tre d'origine s inchang&eacute;.
  private final String parseHostID(String s)
  {
    boolean ok = true;

    try {
      // The host ID is kept only if it parses as a signed hexadecimal long. Sixteen 'f' digits
      // overflow and are rejected.
      Long.parseLong(s, 16);
    } catch (NumberFormatException e) {
      ok = false;
    }
    if (ok)
      hostID = s;
    else
      hostID = "";
    return s;
  }

  /// Extraction des options
  ///
  /// @param fields les champs de la cl&eacute;
  ///
  /// @return la liste des options

  private final KeyOptionList parseOptions(String[] fields)
  {
    int max = fields.length;
    KeyOptionList l = new KeyOptionList();
    int pos = 0;

    for (pos = 0; pos < max; pos++)
      if ((matchesKeyword(fields[pos], optionMarkerA)) ||
          (matchesKeyword(fields[pos], optionMarkerB)))
        break;
    // pos++ steps past the marker. With no marker, the list is empty.
    if (pos++ == max)
      return l;
    logLine("Got options:\n");
    // The marker must be followed by ":". Options are separated by spaces, a bare name counts as
    // 1, a non-numeric value counts as 0, and a ',' ends the list. "options : A=2 B , X" gives A=2
    // and B=1.
    if (pos != max && fields[pos++].compareTo(":") == 0)
      while (pos < max) {
        if (fields[pos].compareTo(",") == 0)
          return l;
        String name = fields[pos++];

        if (pos == max || fields[pos].compareTo(",") == 0) {
          l.add(new JlmKeyOption(name));
          return l;
        }
        if (fields[pos].compareTo("=") == 0) {
          pos++;
          if (pos == max) {
            l.add(new JlmKeyOption(name));
            return l;
          }
          int value = 0;

          try {
            value = Integer.parseInt(fields[pos++]);
          } catch (NumberFormatException e) {
            value = 0;
          }
          l.add(new JlmKeyOption(name, value));
        } else {
          l.add(new JlmKeyOption(name));
        }
      }
    return l;
  }

  /// Obtient le nom d'application sp&eacute;cifi&eacute; dans la cl&eacute;
  /// @param keyText la cha&icirc;ne de la cl&eacute;
  /// @return le nom d'application, ou <code>null</code>
  private final String parseApplicationName(String keyText)
  {
    // The tag is searched in the raw text, so the first occurrence anywhere counts, even inside
    // another word. The value starts after the next ':' and runs to ',' or the end of the text.
    int pos = keyText.indexOf(applicationTag);
    int maxLen = keyText.length();

    if (pos == -1)
      return null;
    while (pos < maxLen && keyText.charAt(pos++) != ':')
      ;

    StringBuffer xl = new StringBuffer();

    for (; pos < maxLen; ) {
      char sc = keyText.charAt(pos++);

      switch (sc) {
        case ',':
          if (xl.length() > 0)
            return WhitespaceCollapser.collapseWhitespace(xl.toString());
          return null;

        case '\\':
          // s\u00e9quence \\uXXXX
          if (pos < maxLen - 4 && keyText.charAt(pos) == 'u') {
            try {
              xl.append((char)
                        Integer.
                        parseInt(keyText.substring(pos + 1, pos + 5),
                                 16));
              pos += 5;
              continue;
            } catch (NumberFormatException e) {}
          }

        default:
          xl.append(sc);
      } // switch
    } // for
    if (xl.length() > 0)
      return WhitespaceCollapser.collapseWhitespace(xl.toString());
    return null;
  }

  /// Obtient l'identifiant du client associ&eacute; &agrave; la cl&eacute;
  /// @param v les champs de la cl&eacute;
  /// @return Le champ suivant le mot cl&eacute; du client et ':', si trouv&eacute;, sinon <code>null</code>
  private final String parseCustomerLicenseID(String[] v)
  {
    int i = 0;
    int maxV = v.length;

    // The bound ensures v[i + 2] exists when the tag and ":" match.
    while (i < maxV - 2) {
      if (matchesKeyword(v[i++], customerTag) &&
          matchesKeyword(v[i++], ":")) {
        return v[i];
      }
    }
    return null; // bad luck
  }

  static final boolean matchesChars(String s, char[] refst)
  {
    if (s.length() != refst.length)
      return false;
    for (int pos = 0; pos < refst.length; pos++)
      if (s.charAt(pos) != refst[pos])
        return false;
    return true;
  }

  static final boolean matchesKeyword(String s1, String s2)
  {
    return s1.equals(s2);
  }

  /// Retourne un num&eacute;ro de jour calcul&eacute; &agrave; partir de la date d'expiration, ou 0 si la cl&eacute; est permanente.
  private final int getDayNumber()
  {
    // 372 = 12 × 31 gives each month 31 slots, so later dates give larger numbers. 15-Mar-2030
    // gives 2030×372 + 2×31 + 15 = 755237.
    if (hasExpiration)
      return (expYear * 372 + (expMonth - 1) * 31 + expDay);
    return 0;
  }

  /// Calcule le mot de passe attendu à partir du type, du site, du module, de la date, de la version et des champs optionnels
  /// @return la chaîne de caractères.

  private final String computePassword()
  {
    // This is 32 symbols, leaving out I, L, O and Q.
    final String gCharFormatHexa = "0123456789ABCDEFGHJKMNPRSTUVWXYZ"; // En base 32, l"index du caractère est le chiffre.
    // The combined input must fit in 512 bytes. Bytes left unused stay zero and pad the last
    // block.
    byte crypted[] = new byte[512];
    byte clearBuf[] = new byte[8];
    int pos = 0;

    switch (licenseType) {
      case 1:
        crypted[pos++] = (byte) 'i';
        break; /// evaluation

      case 2:
        crypted[pos++] = (byte) 'e';
        break;
      case 4:
        crypted[pos++] = (byte) 'n';
        break;
      case 8:
        crypted[pos++] = (byte) 'r';
        break;
      case 16:
        crypted[pos++] = (byte) 's';
        break;
      default:
        crypted[pos++] = (byte) 'u';
        break; /// inconnu
    }
    String use_siteName = siteName;

    // A wildcard module on a type 2 key uses a fixed site text, so that password does not depend
    // on the installation's site.
    if (moduleName.compareTo("*") == 0 && licenseType == 2)
      use_siteName = wildcardSite;

    // Casting a char to byte keeps only its low 8 bits.
    for (int i = 0; i < use_siteName.length(); ++i)
      crypted[pos++] = (byte) use_siteName.charAt(i);

    for (int i = 0; i < moduleName.length(); ++i)
      crypted[pos++] = (byte) moduleName.charAt(i);

    int dayNumber = getDayNumber();

    // The day number is written low byte first: 755237 = 0x0B8625 gives 0x25, 0x86, 0x0B. A
    // permanent key contributes the single character '0'.
    if (dayNumber != 0) {
      for (int remaining = dayNumber; remaining > 0; remaining >>= 8)
        crypted[pos++] = (byte) remaining;
    } else
      crypted[pos++] = (byte) '0';

    String moduleVersion_ = VERSION_FORMAT.format(this.moduleVersion);

    for (int i = 0; i < moduleVersion_.length(); ++i)
      crypted[pos++] = (byte) moduleVersion_.charAt(i);
    logLine("---" + "\n" + "optkey:    "
                           + this.optionalKey + "\n");

    for (int i = 0; i < optionalKey.length(); ++i)
      crypted[pos++] = (byte) optionalKey.charAt(i);
    logLine("optarg:    " + this.optionalArg + "\n");

    for (int i = 0; i < optionalArg.length(); ++i)
      crypted[pos++] = (byte) optionalArg.charAt(i);
    byte charset[] = gCharFormatHexa.getBytes();
    for (int i = 0; i < charset.length; i++)
      crypted[pos++] = charset[i];

    // The seed block is the day number in uppercase hex, right-aligned to 8 characters: 755237
    // gives "   B8625", and a permanent key gives "       0".
    String hexLen = Integer.toHexString(dayNumber).toUpperCase();

    while (hexLen.length() < 8)
      hexLen = " " + hexLen;
    for (int i = 0; i < hexLen.length(); i++)
      clearBuf[i] = (byte) hexLen.charAt(i);

    logLine("<");
    for (int i = 0; i < pos; ++i) {
      char carac = (char) (crypted[i]);

      logChar(carac);
    }
    logLine("> quantieme: " +
                    dayNumber);
    /// calcul en plusieurs passes <tag: npass>
    int i = pos;
    // The block count is rounded up, so 45 bytes take 6 passes.
    int nPass = i / 8;

    if (i % 8 != 0)
      nPass++;
    pos = 0;
    while (nPass-- != 0) {
      int sum = 0;

      for (i = 0; i < 8; i++) {
        clearBuf[i] = (byte) (clearBuf[i] ^ crypted[pos++]);
        sum += (int) ((byte) clearBuf[i]);
      }
      // Each step reads values already updated in this pass ([4] uses the new [2] and [3], [7]
      // uses the new [5]). Reordering these lines changes every password.
      clearBuf[0] = (byte) (sum & 0xFF);
      clearBuf[1] = (byte) (((sum - (int) (byte) clearBuf[1]) & 0xFF));
      clearBuf[2] = (byte) (((sum << 4) & 0xFF));
      clearBuf[3] = (byte) (((int) (byte) clearBuf[6] - sum) & 0xFF);
      clearBuf[4] = (byte) (((int) (byte) clearBuf[2] + (int) (byte) clearBuf[3]) & 0xFF);
      clearBuf[5] = (byte) ((((int) (byte) clearBuf[7] & 0xF0) & 0xFF));
      clearBuf[6] = (byte) (((int) (byte) clearBuf[3] + (int) (byte) clearBuf[6]) & 0xFF);
      clearBuf[7] = (byte) (((int) (byte) clearBuf[5] ^ sum) & 0xFF);
    }
    char chiffre[] = new char[12];

    /// dernier transcodage du mot brut en base 32
    int clef2 = 0;
    int clef3 = 0;
    int clef1 = 0;

    int ix = 0;

    // Each byte pair gives three symbols: the top 5 bits of each byte, plus a fifth symbol made of
    // 3 low bits of the first byte and 2 low bits of the second. Four pairs give 12 characters.
    for (i = 0; i < 4; ++i) {
      clef1 = ((int) (byte) clearBuf[2 * i] & 0xFF);
      clef2 = ((int) (byte) clearBuf[2 * i + 1] & 0xFF);
      clef3 = ((clef1 & 0x07) << 2) | (clef2 & 0x03);

      chiffre[ix++] = (char) charset[clef1 >> 3];
      chiffre[ix++] = (char) charset[clef2 >> 3];
      chiffre[ix++] = (char) charset[clef3];
    }
    return new String(chiffre);
  }

  /// @return les champs de la cl&eacute; si elle est valide, sinon un message suivi du texte original
  @Override
  public final String toString()
  {
    // Invalid keys print a fixed prefix followed by the raw text.
    if (isLicenseValid()) {
      return productName + " " + moduleName + " " +
          moduleVersion
          + " " + expirationText + " " + keyPassword + " " + optionalKey +
          " " + optionalArg;
    } else {
      return JlmRegistry.rotateLetters("ZEMRCZU BVP: ") + userKey;
    }
  }

  @Override
  public final boolean equals(Object obj)
  {
    if (obj instanceof JlmKey) {
      JlmKey jlmKey = (JlmKey) obj;

      // Equality ignores type, site and date. It stays consistent with hashCode, which uses only
      // the password.
      return (keyPassword.equals(jlmKey.keyPassword)
              && moduleName.equals(jlmKey.moduleName)
              && moduleVersion == jlmKey.moduleVersion);
    }
    return false;
  }

  @Override
  public final int hashCode()
  {
    return keyPassword.hashCode();
  }

  /// Retourne la cl&eacute; avec le cinqui&egrave;me champ transform&eacute; par le masque
  /// @return la liste des champs s&eacute;par&eacute;s par des espaces
  final String formatKeyForDisplay()
  {
    // Field 4 is the password. A field that is not base 36 throws NumberFormatException.
    String[] fields = splitKey(userKey);
    if (fields.length < 5)
      return JlmRegistry.rotateLetters("Levetfuvu bvp");
    fields[4] =
        Long.toString(Long.parseLong(fields[4], radix) ^
                      Long.parseLong(xorMask, radix), radix).
        toUpperCase(Locale.ENGLISH);

    String outKey = "";

    for (int i = 0; i < fields.length; i++)
      outKey += fields[i] + " ";
    return outKey;
  }

  /// Obtient le texte d&eacute;crivant la type de la cl&eacute;
  /// @param type le type de la cl&eacute;
  /// @return la valeur de la constante du type exprim&eacute; sous forme de texte
  static final String getLicenseTypeName(int type)
  {
    if (type == 1)
      return type1Tag;
    if (type == 2)
      return type2Tag;
    if (type == 4)
      return type4Tag;
    if (type == 8)
      return type8Tag;
    if (type == 16)
      return type16Tag;
    return JlmRegistry.rotateLetters("LEBEFNE");
  }

  private final class KeyOptionList
      extends LinkedList<JlmKeyOption>
  {
    private KeyOptionList()
    {
    }
  }

  private final class JlmKeyOption
  {
    private final String name;
    private final int value;

    JlmKeyOption(String name,
                        int value)
    {
      this.name = name;
      this.value = value;
    }

    JlmKeyOption(String name)
    {
      // An option given without a value counts as 1, so a bare banner option makes hasBannerOption
      // true.
      this(name, 1);
    }

    final int getValue()
    {
      return value;
    }

    final String getName()
    {
      return name;
    }

    @Override
    public final String toString()
    {
      return name + "=" + value;
    }
  }
}
