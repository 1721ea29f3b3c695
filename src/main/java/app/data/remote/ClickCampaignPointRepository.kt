package app.data.remote

import android.content.Context

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

import h.f_2

import api.ApiClient

import errors.ApiException

import app.core.JsonContent

import jp.qualalia.spica.nextviewer.api.response.ClickCampaignAddPointResponse

import o3.o_2
import o3.p_2

class ClickCampaignPointRepository(private val context: Context) {

    /**
     * The API call runs only when the returned o_2 is subscribed to, once for each subscription.
     */
    fun addPoint(code: String): o_2<ClickCampaignAddPointResponse> {
        return o_2.c {
            subscribeAddPoint(this, code, it)
        }
    }

    private fun subscribeAddPoint(repository: ClickCampaignPointRepository, code: String,
                                  emitter: p_2<ClickCampaignAddPointResponse>) {
        try {
            // The client is configured and initialized from this context on every subscription,
            // before the post.
            ApiClient.configureEndpoint(repository.context)
            ApiClient.initialize(repository.context)
            val callback = object : (Map<String, Any?>) -> Unit {
                override fun invoke(result: Map<String, Any?>) {
                    onResponse(result)
                }

                // Maps the "data" JSON of the response and hands it to the emitter
                private fun onResponse(result: Map<String, Any?>) {
                    if (emitter.f()) {
                        return
                    }
                    (result["data"] as? JsonContent)?.content?.let {
                        val mapper = ObjectMapper().apply {
                            // Extra fields in the response do not make the conversion fail.
                            configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                            registerModule(f_2())
                        }
                        // Any failure here, including one thrown by emitter.c, is reported as
                        // ApiException("_J002") instead of the original exception.
                        kotlin.runCatching {
                            emitter.c(mapper.convertValue(it, ClickCampaignAddPointResponse::class.java))
                        }.onFailure {
                            emitter.a(ApiException("_J002"))
                        }
                    }
                }

            }
            ApiClient.post("v3/auth/click_campaign/add_point",
            listOf("code" to code), true, callback)
        } catch (exception: Throwable) {
            if (!emitter.f()) {
                emitter.a(exception)
            }
        }
    }

}
