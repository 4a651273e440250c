package alneto.chatcraft.client.packetWrappers

/**
 * actions is a list, so one packet can carry several action codes.
 */
data class WrappedServerPlayerListEntryPacket(
        val actions: List<Int>,
        val entries: List<Entry>
) : GenericWrappedPacket {
    /**
     * These are the action codes the single-action constructor expects.
     */
    companion object {

        const val ADD = 0
        const val UPDATE_DISPLAY_NAME = 1
        const val REMOVE = 2

    }

    /**
     * For convenience.
     * Parameter is one of [ADD], [UPDATE_DISPLAY_NAME] or [REMOVE].
     */
    constructor(action: Int, entries: List<Entry>) : this(listOf(action), entries)
}
