/*
 * Username plus a nullable crackedPassword and a nullable ClientAccount userProfile.
 */
package alneto.chatcraft.client

data class UserInfo (
    val username: String,
    val crackedPassword: String?,
    val userProfile: ClientAccount?
)
