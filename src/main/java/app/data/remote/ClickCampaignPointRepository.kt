/*
 * Wraps one authenticated POST that adds a click-campaign point for a code in an RxJava Single.
 * addPoint defers the work to subscribeAddPoint, which prepares ApiClient from the stored context
 * and posts the code with a callback. The callback maps the response's "data" content with Jackson
 * into ClickCampaignAddPointResponse and passes it to the emitter. Exceptions thrown while
 * preparing or starting the post go to onError as they are, while missing or unmappable data
 * becomes ApiException("_J002").
 */
package app.data.remote

import android.content.Context

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

import com.fasterxml.jackson.module.kotlin.KotlinModule

import api.ApiClient

import errors.ApiException

import app.core.JsonContent

import jp.qualalia.spica.nextviewer.api.response.ClickCampaignAddPointResponse

import io.reactivex.Single
import io.reactivex.SingleEmitter

class ClickCampaignPointRepository(private val context: Context) {

    /**
     * The API call runs only when the returned Single is subscribed to, once for each subscription.
     */
    fun addPoint(code: String): Single<ClickCampaignAddPointResponse> {
        return Single.create {
            subscribeAddPoint(this, code, it)
        }
    }

    /**
     * The repository argument is the instance that called addPoint, so its context is the one
     * given to the constructor.
     */
    private fun subscribeAddPoint(repository: ClickCampaignPointRepository, code: String,
                                  emitter: SingleEmitter<ClickCampaignAddPointResponse>) {
        try {
            // Both ApiClient calls run again on every subscription, before the post is sent.
            ApiClient.configureEndpoint(repository.context)
            ApiClient.initialize(repository.context)
            val callback = object : (Map<String, Any?>) -> Unit {
                override fun invoke(result: Map<String, Any?>) {
                    onResponse(result)
                }

                // Maps the "data" JSON of the response and hands it to the emitter
                private fun onResponse(result: Map<String, Any?>) {
                    // A result that arrives after the subscriber has disposed is dropped, and
                    // nothing is emitted.
                    if (emitter.isDisposed) {
                        return
                    }
                    (result["data"] as? JsonContent)?.content?.let {
                        val mapper = ObjectMapper().apply {
                            // Fields in the JSON that the response class lacks are ignored, so
                            // they do not make mapping fail.
                            configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                            registerModule(KotlinModule.Builder().build())
                        }
                        // Any failure here, including one thrown by emitter.onSuccess, is reported as
                        // ApiException("_J002") instead of the original exception.
                        kotlin.runCatching {
                            emitter.onSuccess(mapper.readValue(it, ClickCampaignAddPointResponse::class.java))
                        }.onFailure {
                            emitter.onError(ApiException("_J002"))
                        }
                    } ?: emitter.onError(ApiException("_J002"))
                }

            }
            ApiClient.post("v3/auth/click_campaign/add_point",
            listOf("code" to code), true, callback)
        } catch (exception: Throwable) {
            // Only exceptions thrown synchronously while configuring ApiClient or starting the
            // post reach this catch.
            if (!emitter.isDisposed) {
                emitter.onError(exception)
            }
        }
    }

}
