package ilog.license;

/// Option de v&eacute;rification : relit le fichier des cl&eacute;s avant la v&eacute;rification
///
public final class ReEntryOption
{
}
