package alneto.chatcraft.util

import java.math.BigInteger
import java.security.MessageDigest

val RESOURCE_PACK_26_3 = "https://dokucraft.co.uk/dl/26.3-Dokucraft-Light.zip"
val RESOURCE_PACK_26_2 = "https://dokucraft.co.uk/dl/26.2-Dokucraft-Light.zip"
val RESOURCE_PACK_26_1 = "https://dokucraft.co.uk/dl/26.1-Dokucraft-Light.zip"
val RESOURCE_PACK_1_21_11 = "https://dokucraft.co.uk/dl/1.21.11-Dokucraft-Light.zip"
val ROSOURCE_PACK_1_21_9 = "https://dokucraft.co.uk/dl/1.21.10-Dokucraft-Light.zip"
val ROSOURCE_PACK_1_21_7 = "https://dokucraft.co.uk/dl/1.21.7-Dokucraft-Light.zip"
val ROSOURCE_PACK_1_21_5 = "https://dokucraft.co.uk/dl/1.21.5-Dokucraft-Light.zip"
val ROSOURCE_PACK_1_21_3 = "https://dokucraft.co.uk/dl/1.21.3-Dokucraft-Light.zip"
val ROSOURCE_PACK_1_21_4 = "https://dokucraft.co.uk/dl/1.21.4-Dokucraft-Light.zip"
val ROSOURCE_PACK_1_21 = "https://dokucraft.co.uk/dl/1.21.1-Dokucraft-Light.zip"
val RESOURCE_PACK_1_20 = "https://dokucraft.co.uk/dl/1.20.3-Dokucraft-Light.zip"
val RESOURCE_PACK_1_20_6 = "https://dokucraft.co.uk/dl/1.20.6-Dokucraft-Light.zip"
val RESOURCE_PACK_1_19_3 = "https://dokucraft.co.uk/dl/1.19.3-Dokucraft-Light.zip"
val RESOURCE_PACK_1_19_4 = "https://dokucraft.co.uk/dl/1.19.4-Dokucraft-Light.zip"
val RESOURCE_PACK_1_19 = "https://dokucraft.co.uk/dl/1.19.2-Dokucraft-Light.zip"
val RESOURCE_PACK_1_18 = "https://dokucraft.co.uk/dl/1.18.2-Dokucraft-Light.zip"
val RESOURCE_PACK_1_17 = "https://dokucraft.co.uk/dl/1.17-Dokucraft-Light.zip"
val RESOURCE_PACK_1_16 = "https://dokucraft.co.uk/dl/1.16-Dokucraft-TSC-Light.zip"
val RESOURCE_PACK_1_15 = "https://dokucraft.co.uk/dl/1.15-Dokucraft-TSC-Light.zip"
val RESOURCE_PACK_1_14 = "https://dokucraft.co.uk/dl/1.14-Dokucraft-TSC-Light.zip"
val RESOURCE_PACK_1_13 = "https://dokucraft.co.uk/dl/1.13-Dokucraft-TSC-Light.zip"
val RESOURCE_PACK_1_12 = "https://minecraft-ids.example/items.zip"
/**
 * Versions 1.7 through 1.11 all reuse the 1.12 value, so changing that one constant changes all
 * six.
 */
val RESOURCE_PACK_1_11 = RESOURCE_PACK_1_12
val RESOURCE_PACK_1_10 = RESOURCE_PACK_1_12
val RESOURCE_PACK_1_9 = RESOURCE_PACK_1_12
val RESOURCE_PACK_1_8 = RESOURCE_PACK_1_12
val RESOURCE_PACK_1_7 = RESOURCE_PACK_1_12

/**
 * The string is hashed as its UTF-8 bytes.
 */
fun String.md5(): String {
    val md = MessageDigest.getInstance("MD5")
    // Signum 1 keeps a digest whose first byte has its high bit set from turning negative.
    // toString(16) drops leading zeros, so padStart restores the full 32 hex digits of the 128-bit
    // hash, e.g. a digest starting 0x0a would otherwise give 31 characters.
    return BigInteger(1, md.digest(toByteArray())).toString(16).padStart(32, '0')
}
