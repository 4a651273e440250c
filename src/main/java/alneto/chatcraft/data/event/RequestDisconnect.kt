/*
 * Declares an empty class with no members or constructor parameters.
 */
package alneto.chatcraft.data.event

class RequestDisconnect
