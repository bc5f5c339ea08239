package ilog.license;

/// Option de v&eacute;rification : refuse les cl&eacute;s dont la fin de maintenance pr&eacute;c&egrave;de la date de publication
///
public final class TimeCheckOption
{
}
