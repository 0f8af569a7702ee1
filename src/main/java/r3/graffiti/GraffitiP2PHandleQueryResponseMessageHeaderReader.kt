/*
 * Exposes EncryptedContentHeader's companion read as a function that parses a header from a data
 * stream.
 */
package r3.graffiti

import java.io.DataInputStream

internal class GraffitiP2PHandleQueryResponseMessageHeaderReader : Function1<DataInputStream, EncryptedContentHeader> by EncryptedContentHeader.Companion::read
