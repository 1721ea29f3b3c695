package converter

import com.github.kittinunf.fuel.core.Deserializable
import com.github.kittinunf.fuel.core.Response

class BytesResponseConverter : Deserializable<ByteArray> {
    /**
     * Returns the response body as it is.
     */
    override fun deserialize(response: Response): ByteArray {
        return response.data
    }
}
