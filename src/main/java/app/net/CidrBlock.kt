package app.net

/** An address with its prefix length, as [app.server.AddressUtils.parseCidr] gives it. */
class CidrBlock(val isIpv6: Boolean, val prefixLength: Int, val address: ByteArray)
