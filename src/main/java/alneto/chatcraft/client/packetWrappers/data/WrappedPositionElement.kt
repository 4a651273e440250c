package alneto.chatcraft.client.packetWrappers.data

/**
 * The coordinates a server position packet gives as relative. Handlers map the library's flags by
 * name, so Y_ROT and X_ROT stand beside YAW and PITCH; normalized() turns them into the latter.
 */
enum class WrappedPositionElement {
    X, Y, Z, YAW, PITCH, DELTA_X, DELTA_Y, DELTA_Z, ROTATE_DELTA, Y_ROT, X_ROT;

    fun normalized(): WrappedPositionElement = when (this) {
        Y_ROT -> YAW
        X_ROT -> PITCH
        else -> this
    }
}
