package helpers

/** The bytes as lowercase hexadecimal, two characters a byte. */
fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }

/** The bytes that a hexadecimal string (two characters a byte) stands for. */
fun String.hexStringToByteArray(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
