/*
 * Mutable status holder whose defaults are zero counts, no players and the latest protocol.
 */
package alneto.chatcraft.client

import com.github.steveice10.mc.auth.data.GameProfile
import com.github.steveice10.mc.common.Mod

import alneto.chatcraft.util.ProtocolUtils

class ServerStatus {
    var maxPlayers = 0
    var onlinePlayers = 0
    var pingTime: Long = -1
    var players: Array<GameProfile> = arrayOf()
    var protocol = ProtocolUtils.LATEST_VERSION.protocol
    /**
     * Set once from the initial protocol, so reassigning protocol later leaves it unchanged.
     */
    var versionName = ProtocolUtils.versionCodeToVersionName(protocol)
    /**
     * Reads return an empty string while null is stored.
     */
    var description: CharSequence? = null
        get() = field ?: ""
    var icon: ByteArray? = null
    var isForge = false;
    var mods: List<Mod>? = null
}
