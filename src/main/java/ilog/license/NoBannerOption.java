package ilog.license;

/// Option de v&eacute;rification : n'affiche pas la banni&egrave;re de la licence
///
public final class NoBannerOption
{
}
