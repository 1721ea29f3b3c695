/*
 * Wraps another seek bar listener and adds preview handling while the user drags. Each callback is
 * forwarded to the wrapped listener first, then the handler acts on the shared fragment state.
 * That state is the pending `seekRunnable` on `fragment.handler` and the current download task. A
 * drag cancels both, then shows a cached scene after 30 ms or starts a download. Touch start and
 * stop show and hide the page indicator overlay.
 */
package app.comic.reader

import android.view.View
import android.widget.SeekBar
import app.bitmapfont.DataFactory
import app.request.ViewerIds

/**
 * 시크바 드래그 중 다운로드 취소 및 UI 동기화 핸들러.
 */
class SeekBarProgressHandler(
    private val listener: SeekBar.OnSeekBarChangeListener,
    private val fragment: ViewerFragment,
    private val dataFactory: DataFactory
) : SeekBar.OnSeekBarChangeListener {

    /**
     * Cancelling first keeps at most one preview post pending. For example, if progress changes at
     * 0 ms and 20 ms, the first post is removed and only the second one runs, at 50 ms.
     */
    private fun refreshControls() {
        // 1. 진행 중이던 다운로드 및 지연 실행 취소
        fragment.seekRunnable?.let(fragment.handler::removeCallbacks)
        fragment.seekRunnable = null
        fragment.cancelDownloadTask()

        // 2. 현재 씬 번호로 캐시된 아이템 확인
        val cachedItem = dataFactory.getScene(fragment.currentSceneNo)

        if (cachedItem != null) {
            // 캐시가 있다면 30ms 후 이미지 표시
            fragment.seekRunnable = Runnable {
                // The field is cleared before the image is shown, so a null `seekRunnable` means
                // no preview is waiting.
                fragment.seekRunnable = null
                // `currentSceneNo` is read when the post runs, not when it was scheduled.
                fragment.showPreloadedImage(fragment.currentSceneNo)
            }
            fragment.seekRunnable?.let {
                fragment.handler.postDelayed(it, 30)
            }
        } else {
            // 캐시가 없다면 해당 페이지 다운로드 시작
            fragment.downloadSingleScene(fragment.currentSceneNo)
        }

        // 3. 페이지 프래그먼트의 뷰 전환
        val pageFragment = fragment.activity?.supportFragmentManager?.findFragmentById(ViewerIds.page_indicator)
        // If there is no fragment in `page_indicator`, the number/thumbnail swap is skipped.
        if (pageFragment != null) {
            pageFragment.view?.findViewById<View>(ViewerIds.page_number_text)?.visibility = View.INVISIBLE
            pageFragment.view?.findViewById<View>(ViewerIds.page_thumbnail)?.visibility = View.VISIBLE
        }
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        listener.onProgressChanged(seekBar, progress, fromUser)
        // Progress set from code is only forwarded; it neither cancels nor loads anything.
        if (fromUser) {
            refreshControls()
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        listener.onStartTrackingTouch(seekBar)
        
        // 미리보기 레이아웃 표시
        val pageFragment = fragment.activity?.supportFragmentManager?.findFragmentById(ViewerIds.page_indicator)
        pageFragment?.view?.findViewById<View>(ViewerIds.page_indicator_overlay)?.visibility = View.VISIBLE

        // This also runs on touch start, so a tap with no movement still loads the current scene.
        refreshControls()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        listener.onStopTrackingTouch(seekBar)

        // 조작 종료 시 상태 정리
        fragment.seekRunnable?.let(fragment.handler::removeCallbacks)
        // On release, the pending preview and the download are both dropped, so neither is shown
        // after the finger lifts.
        fragment.seekRunnable = null
        fragment.cancelDownloadTask()

        // 미리보기 레이아웃 숨김
        val pageFragment = fragment.activity?.supportFragmentManager?.findFragmentById(ViewerIds.page_indicator)
        pageFragment?.view?.findViewById<View>(ViewerIds.page_indicator_overlay)?.visibility = View.GONE
    }
}
