package converter

import com.github.kittinunf.fuel.core.Deserializable
import com.github.kittinunf.fuel.core.Response

class BytesResponseConverter : Deserializable<ByteArray?> {
    /**
     * Declared to return a non-null ByteArray, although the interface is typed ByteArray?.
     */
    override fun deserialize(response: Response): ByteArray {
        return response.data
    }
}
