package ilog.license;

/// Param&egrave;tres communs aux cl&eacute;s de licence
///
interface JlmParameters
{
}
