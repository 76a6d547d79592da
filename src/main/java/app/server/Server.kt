/*
 * Immutable value record for one server; vless may be null, every other field is required.
 */
package app.server

data class Server(val id: String, val name: String, val flag: String, val config: String, val ping: String, val udpProbe: String, val vless: VlessParams?, val provisionUrl: String, val configVersion: Int, val endpoint: String, val tlsSha256: String)
