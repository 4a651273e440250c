package alneto.chatcraft.client.data;

/**
 * Empty class that declares no fields or methods.
 */
public class SignatureCache {
}
