/*
 * Describes which connection dialog listeners should show, with the callbacks its buttons run and,
 * for reconnecting, a message built on demand.
 */
package alneto.chatcraft.client

sealed interface ConnectionDialogState {
    data object None : ConnectionDialogState

    data class Connecting(val onCancel: () -> Unit) : ConnectionDialogState

    data class Reconnecting(
        val message: () -> CharSequence,
        val onConnectNow: () -> Unit,
        val onCancel: () -> Unit,
    ) : ConnectionDialogState
}
