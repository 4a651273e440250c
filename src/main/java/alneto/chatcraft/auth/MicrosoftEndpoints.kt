package alneto.chatcraft.auth

/**
 * The Microsoft / Xbox / Minecraft token-service endpoints, injectable so they can be replaced.
 * Defaults are the real public endpoints.
 */
class MicrosoftEndpoints(
    val deviceCode: String =
        "https://login.microsoftonline.com/consumers/oauth2/v2.0/devicecode",
    val token: String =
        "https://login.microsoftonline.com/consumers/oauth2/v2.0/token",
    val xboxUser: String =
        "https://user.auth.xboxlive.com/user/authenticate",
    val xsts: String =
        "https://xsts.auth.xboxlive.com/xsts/authorize",
    val minecraftLogin: String =
        "https://api.minecraftservices.com/authentication/login_with_xbox",
    val minecraftProfile: String =
        "https://api.minecraftservices.com/minecraft/profile",
    val certificates: String =
        "https://api.minecraftservices.com/player/certificates",
)
