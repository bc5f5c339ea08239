package ilog.license;

/// R&eacute;sultat de la v&eacute;rification de l'autorisation (licence)
///
public abstract class JlmResult
{
  /// @return la description associ&eacute;e au r&eacute;sultat de la v&eacute;rification
  public abstract String getMessage();

  /**
   * Retourne le nom de la classe suivi de la description associ&eacute;e au r&eacute;sultat de la v&eacute;rification
   * @return String
   */

  @Override
  public final String toString()
  {
    // Prints the runtime class's fully qualified name, a colon, then getMessage(), so subclasses
    // only supply the message.
    return LocalizedText.
        formatMessage("{0}: {1}",
                      new Object[] {
                      this.getClass().getName(),
                      this.getMessage()});
  }
}
