package converter

import k.g_2
import k.w_2

class BytesResponseConverter : g_2<ByteArray?> {
    /**
     * Declared to return a non-null ByteArray, although the interface is typed ByteArray?.
     */
    override fun a(response: w_2): ByteArray {
        return response.b()
    }
}
