package packer

object CipherPacker {

    /** The IV followed by each part, in order. */
    fun pack(iv: ByteArray, parts: Array<ByteArray>): ByteArray = parts.fold(iv) { packed, part -> packed + part }
}
