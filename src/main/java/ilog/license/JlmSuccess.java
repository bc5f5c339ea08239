package ilog.license;

/// V&eacute;rification r&eacute;ussie : une cl&eacute; autorise le module
///
public final class JlmSuccess extends JlmResult
{
  /**
   * This is the message of the first key that passed, the same text the banner shows.
   */
  private final String message;

  JlmSuccess(String message)
  {
    this.message = message;
  }

  @Override
  public String getMessage()
  {
    return message;
  }
}
