/*
 * Fetches the version-check JSON and delivers it as one VersionFile through an Observable that
 * emits a single item and completes, or fails with one error. The request starts on subscription,
 * and the response callback parses the body and reports to the same emitter. Failures before the
 * request and inside the callback both end in onError.
 */
package jp.co.brirovia.android.nextviewer.core.data.remote

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import app.config.UrlConfig
import com.fasterxml.jackson.module.kotlin.KotlinModule
import app.request.ApiClient
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import java.io.FileNotFoundException

class VersionFileRemoteDataSource {
    fun getVersionFile(): Observable<VersionFile> {
        return Observable.create { emitter: ObservableEmitter<VersionFile> ->
            try {
                // A missing version-check URL becomes a FileNotFoundException, which the outer
                // catch sends to onError.
                val url = UrlConfig.getVersionCheckUrl()
                    ?: throw FileNotFoundException()
                ApiClient.requestPath(
                    url,
                    emptyList()
                ) { (json, error) ->
                    try {
                        if (error != null) {
                            throw error
                        }
                        val objectMapper = ObjectMapper().registerModule(KotlinModule())
                        // Unknown keys in the response are ignored, so extra fields added on the
                        // server don't break parsing.
                        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                        val data: VersionFile = objectMapper.readValue(
                            json?.content.toString(),
                            object : TypeReference<VersionFile>() {}
                        )
                        emitter.onNext(data)
                        emitter.onComplete()
                    } catch (e: Throwable) {
                        // Skipping onError after disposal keeps the error away from a subscriber
                        // that has already gone.
                        if (!emitter.isDisposed) {
                            emitter.onError(e)
                        }
                    }
                }
            } catch (e: Throwable) {
                if (!emitter.isDisposed) {
                    emitter.onError(e)
                }
            }
        }
    }
}
