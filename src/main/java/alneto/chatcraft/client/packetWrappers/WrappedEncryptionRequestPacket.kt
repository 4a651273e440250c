package alneto.chatcraft.client.packetWrappers

/**
 * A wrapped packet without payload that stands for an encryption request.
 */
class WrappedEncryptionRequestPacket: GenericWrappedPacket {
}
