package ilog.license;

/// Option de v&eacute;rification : refuse les cl&eacute;s d'essai et d'&eacute;valuation
///
public final class StrictOption
{
}
