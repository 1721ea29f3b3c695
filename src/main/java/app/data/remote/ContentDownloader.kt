/*
 * Downloads every file listed in a DataFactory index into a cache folder for that environment, and
 * reports progress as percentages through an RxJava Observable. Each subscription walks the whole
 * list. Files already on disk are not fetched again, but they still count toward progress. A
 * missing file is written to a temporary path tagged with the thread id and then renamed into
 * place, so parallel downloads of the same file never write to one path.
 */
package app.data.remote

import android.content.Context

import files.HttpDownload

import java.io.File

import app.bitmapfont.DataFactory

import io.reactivex.Observable
import io.reactivex.ObservableEmitter

class ContentDownloader(private val context: Context) {

    fun createDownload(dataFactory: DataFactory): Observable<Float> {
        return Observable.create {
            downloadContents(this, dataFactory, it)
        }
    }

    private fun downloadContents(downloader: ContentDownloader, dataFactory: DataFactory,
                                 emitter: ObservableEmitter<Float>) {
        // For example, a file named a.bin ends up at cacheDir/content/<uniqueID>/a.bin.
        val baseDirPath = downloader.context.cacheDir.toString() + "/content/" + dataFactory.ticket.environment.uniqueID
        // With an empty list the loop never runs, so onComplete is sent with no onNext and no
        // division by zero.
        val count = dataFactory.index.fileInfos.size
        var downloaded = 0
        for (entry in dataFactory.index.fileInfos) {
            // The loop uses continue, not break, so it still reaches onComplete() after isDisposed
            // turns true.
            if (emitter.isDisposed) {
                continue
            }
            val fileName = entry.fileName
            val dstPath = "$baseDirPath/$fileName"
            val dstFile = File(dstPath)
            if (!dstFile.exists()) {
                // dstFileがなかったらダウンロードする
                val downloadPath = dstPath + "_" + Thread.currentThread().id + "_tmp"
                val downloadFile = File(downloadPath)
                if (downloadFile.exists()) {
                    // 上記のthread idがかぶっても大丈夫なように念のため消しておく
                    downloadFile.delete()
                }
                try {
                    val download = HttpDownload(dataFactory.ticket.environment.tag, fileName, dataFactory.ticket.environment.label)
                    // The entry's size is passed along as the expected length of the download.
                    download.downloadFile(downloadPath, entry.size.toLong())
                } catch (exception: Throwable) {
                    if (!emitter.isDisposed) {
                        emitter.onError(exception)
                    }
                    // A failed download ends the method without onComplete().
                    return
                }
                if (downloadFile.exists()) {
                    // If another thread has already placed the file, this copy is discarded. After
                    // a successful rename the temporary file no longer exists, so the delete does
                    // nothing.
                    if (!dstFile.exists()) {
                        // 他のthreadが上記で失敗している場合
                        downloadFile.renameTo(dstFile)
                    }
                    // 他のthreadが上記で成功している場合
                    downloadFile.delete()
                }
            }
            // With 4 files, the second file emits 2/4*100 = 50.0 and the last one emits 100.0.
            emitter.onNext((++downloaded).toFloat() / count.toFloat() * 100)
        }
        emitter.onComplete()
    }

}
