/*
 * Holds the tunnel keys, addresses, flags and allowed networks from bootstrap, together with the
 * server base that answered it.
 */
package net.mivolix.sdwan

data class SdwanBootstrap(
    val nodeName: String,
    val nodeType: String,
    val wgIp: String,
    val privateKey: String,
    val serverPublicKey: String,
    val endpoint: String,
    val allowL3: Boolean,
    val projectEnabled: Boolean,
    val allowedCidrs: List<String>,
    val activeBaseUrl: String,
)
