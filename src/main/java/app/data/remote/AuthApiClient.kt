/*
 * Wraps two token-authenticated POST calls to the shared ApiClient as RxJava Observables, one for
 * a lottery draw and one for coupon delivery. On subscription, each public method runs a private
 * emitter extension that configures and initializes ApiClient with the stored context and posts
 * the parameters. The JSON object under "data" is then mapped with Jackson to a typed response and
 * sent through onNext, while a missing object or failed mapping becomes an error. Exceptions
 * thrown during setup or posting go to onError unless the subscriber has already disposed.
 */
package app.data.remote

import android.content.Context

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

import com.fasterxml.jackson.module.kotlin.KotlinModule

import api.ApiClient

import errors.ApiException

import app.core.JsonContent

import io.reactivex.Observable
import io.reactivex.ObservableEmitter

import jp.qualalia.spica.nextviewer.api.response.AuthCouponDeliveryResponse
import jp.qualalia.spica.nextviewer.api.response.AuthLotteryDrawLotsResponse

/**
 * The context is held only so that each request can configure and initialize ApiClient when it is
 * subscribed.
 */
class AuthApiClient(private val context: Context) {
    /**
     * Observable.create runs its block once per subscribe, so each subscriber triggers its own
     * POST and nothing is sent before subscription.
     */
    fun drawLots(code: String): Observable<AuthLotteryDrawLotsResponse> =
        Observable.create { it.startLotteryDraw(this@AuthApiClient, code) }

    fun deliverCoupon(code: String, deliveryType: String): Observable<AuthCouponDeliveryResponse> =
        Observable.create { emitter ->
            emitter.startCouponDelivery(this@AuthApiClient, code, deliveryType)
        }

    private fun ObservableEmitter<AuthLotteryDrawLotsResponse>.startLotteryDraw(
        client: AuthApiClient,
        code: String,
    ) {
        try {
            // Both setup calls run before every post, and an exception from either lands in the
            // outer catch.
            ApiClient.configureEndpoint(client.context)
            ApiClient.initialize(client.context)
            val params = mapOf(
                Pair("code", code),
            )
            // The callback checks isDisposed first so that nothing is emitted to a subscriber that
            // has already gone away.
            ApiClient.post("v3/auth/lottery/draw_lots", params, useToken = true) { response ->
                if (isDisposed) return@post
                // A response without a JSON object under "data" is reported as ApiException("_J002").
                val content = response["data"] as? JsonContent
                if (content != null) {
                    val json = content.asObject
                    if (json != null) {
                        // Unknown JSON fields are skipped instead of failing the mapping, and
                        // KotlinModule lets Jackson build Kotlin classes; a new mapper is created
                        // for every response.
                        val objectMapper = ObjectMapper().apply {
                            configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                            registerModule(KotlinModule.Builder().build())
                        }
                        // Any throwable from the conversion is replaced by the same error code
                        // used when the data object is missing.
                        try {
                            val body: AuthLotteryDrawLotsResponse =
                                objectMapper.convertValue(json, AuthLotteryDrawLotsResponse::class.java)
                            onNext(body)
                        } catch (t: Throwable) {
                            onError(ApiException("_J002"))
                        }
                    } else onError(ApiException("_J002"))
                } else onError(ApiException("_J002"))
            }
        } catch (t: Throwable) {
            // Setup and posting failures are passed on unchanged rather than wrapped in
            // ApiException.
            if (!isDisposed) onError(t)
        }
    }

    private fun ObservableEmitter<AuthCouponDeliveryResponse>.startCouponDelivery(
        client: AuthApiClient,
        code: String,
        deliveryType: String,
    ) {
        try {
            ApiClient.configureEndpoint(client.context)
            ApiClient.initialize(client.context)
            val params = hashMapOf(
                Pair("code", code),
                Pair("delivery_type", deliveryType),
            )
            // Follows the same flow as the lottery draw, except that delivery_type is sent
            // alongside code and the result maps to the coupon response type.
            ApiClient.post("v3/auth/coupon/delivery", params, useToken = true) { response ->
                if (isDisposed) return@post
                // A response without a JSON object under "data" is reported as ApiException("_J002").
                val content = response["data"] as? JsonContent
                if (content != null) {
                    val json = content.asObject
                    if (json != null) {
                        val objectMapper = ObjectMapper().apply {
                            configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                            registerModule(KotlinModule.Builder().build())
                        }
                        try {
                            val body: AuthCouponDeliveryResponse =
                                objectMapper.convertValue(json, AuthCouponDeliveryResponse::class.java)
                            onNext(body)
                        } catch (t: Throwable) {
                            onError(ApiException("_J002"))
                        }
                    } else onError(ApiException("_J002"))
                } else onError(ApiException("_J002"))
            }
        } catch (t: Throwable) {
            if (!isDisposed) onError(t)
        }
    }
}
