// Stand-in for the app's asset cipher, which the first commit does not hold. It decrypts nothing:
// no `.enc` asset ships, so AssetDecryptor reads the plain asset, and an encrypted one is refused.
package com.renvoro.alarm.utils

object AssetCipher {
    fun decrypt(data: ByteArray): ByteArray =
        throw UnsupportedOperationException("encrypted assets are not supported (${data.size} bytes)")
}
