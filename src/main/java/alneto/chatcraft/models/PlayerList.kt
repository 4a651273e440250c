/*
 * Stores players keyed by uuidOrUsername, so putting a player with an existing key replaces the
 * earlier entry. Lookups and removals must use that same key form.
 */
package alneto.chatcraft.models

class PlayerList {
    private val playersMap: HashMap<String, Player> = hashMapOf()

    /**
     * Returns a copy of the values, which later map changes leave unchanged.
     */
    fun getList(): List<Player> {
        return playersMap.values.toList()
    }

    fun put(player: Player) {
        // A player with neither a UUID nor a name is skipped.
        player.uuidOrUsername?.let {
            playersMap[it] = player
        }
    }

    operator fun get(id: String): Player? {
        return playersMap[id]
    }

    /**
     * Returns true only if a player was stored under id.
     */
    fun remove(id: String): Boolean {
        return playersMap.remove(id) != null
    }

    fun clear() {
        playersMap.clear()
    }

    fun size(): Int {
        return playersMap.size
    }

    fun toArray(): Array<Player> {
        return playersMap.values.toTypedArray()
    }
}
