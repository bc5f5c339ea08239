package ilog.license;

/// V&eacute;rification &eacute;chou&eacute;e : aucune cl&eacute; n'autorise le module
///
public final class JlmFailure extends JlmResult
{
  /**
   * This is the text that checkLicense builds when no key fits.
   */
  private final String message;

  JlmFailure(String message)
  {
    this.message = message;
  }

  @Override
  public String getMessage()
  {
    return message;
  }
}
