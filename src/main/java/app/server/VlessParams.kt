/*
 * Immutable value record of five fields, with equality and copy supplied by the data class.
 */
package app.server

data class VlessParams(val port: Int, val sni: String, val shortId: String, val publicKey: String, val flow: String)
