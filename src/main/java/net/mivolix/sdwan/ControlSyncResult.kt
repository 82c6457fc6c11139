/*
 * Holds the result of a control sync: whether L3 is allowed, a status label and the allowed
 * networks.
 */
package net.mivolix.sdwan

data class ControlSyncResult(
    val allowL3: Boolean,
    val stateLabel: String,
    val allowedCidrs: List<String>,
)
