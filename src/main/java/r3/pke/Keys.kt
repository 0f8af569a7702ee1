/*
 * The kinds of 32-byte key: a peer's and an identity's key (both hashed from the public points),
 * a content key (the hash of a ciphertext), the key naming an encrypted metadata record, and a
 * server's key. Each is a Key256, equal to another by its bytes, made from bytes or from the text
 * form and read from a stream. getName gives a key's short readable name: the start of its text.
 */
package r3.pke

import java.io.DataInputStream

import r3.key.Key256

class PeerKey(arr: ByteArray) : Key256(arr) {
	constructor(str: String) : this(Key256(str).arr)

	companion object {
		fun read(dis: DataInputStream) = PeerKey(Key256.readBytes(dis))
	}
}

class IdentityKey(arr: ByteArray) : Key256(arr) {
	constructor(str: String) : this(Key256(str).arr)

	companion object {
		fun read(dis: DataInputStream) = IdentityKey(Key256.readBytes(dis))
	}
}

class ContentKey(arr: ByteArray) : Key256(arr) {
	constructor(str: String) : this(Key256(str).arr)

	companion object {
		fun read(dis: DataInputStream) = ContentKey(Key256.readBytes(dis))
	}
}

class EncryptedMetaKey(arr: ByteArray) : Key256(arr) {
	constructor(str: String) : this(Key256(str).arr)

	companion object {
		fun read(dis: DataInputStream) = EncryptedMetaKey(Key256.readBytes(dis))
	}
}

class ServerKey(arr: ByteArray) : Key256(arr) {
	constructor(str: String) : this(Key256(str).arr)

	companion object {
		fun read(dis: DataInputStream) = ServerKey(Key256.readBytes(dis))
	}
}

fun Key256.getName(): String = toString().take(8)
