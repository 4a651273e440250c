package alneto.chatcraft.exception

/**
 * Thrown when accessing a block within a chunk fails.
 */
class ChunkException : Exception {
    /**
     * The cause is passed on so its stack trace stays attached.
     */
    constructor(chunkX: Int, chunkZ: Int, x: Int, y: Int, z: Int, cause: Throwable) : super(
        "ChunkException while accessing Chunk($chunkX, $chunkZ), Block ($x, $y, $z)",
        cause
    )

    /**
     * Same message plus Delta(deltaX, deltaZ); only two delta values are taken.
     */
    constructor(
        chunkX: Int,
        chunkZ: Int,
        x: Int,
        y: Int,
        z: Int,
        deltaX: Int,
        deltaZ: Int,
        cause: Throwable
    ) : super(
        "ChunkException while accessing Chunk($chunkX, $chunkZ), Block ($x, $y, $z), Delta($deltaX, $deltaZ)",
        cause
    )
}
