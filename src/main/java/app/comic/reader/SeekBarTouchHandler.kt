/*
 * Forwards every seek bar event to a wrapped listener, then manages scene previews during user
 * seeks. `fragment.seekRunnable` and the fragment's download task are shared state. Each user
 * progress change and each touch start first cancels both. It then either posts a 30 ms display of
 * an item already held by `dataFactory.getItem`, or downloads that scene. The `seekPreview`
 * background is shown on touch start and hidden on release.
 */
package app.comic.reader

import android.view.View
import android.widget.SeekBar
import app.bitmapfont.DataFactory
import app.request.ViewerIds

/**
 * 시크바 터치 시 미리보기 전환 및 다운로드 관리 핸들러.
 */
class SeekBarTouchHandler(
    private val listener: SeekBar.OnSeekBarChangeListener,
    private val fragment: ViewerFragment,
    private val dataFactory: DataFactory
) : SeekBar.OnSeekBarChangeListener {

    /**
     * Replacing the pending post on every call means only the latest position gets displayed. A
     * post superseded within its 30 ms is removed before it runs.
     */
    private fun refreshPlayback() {
        // 1. 진행 중이던 다운로드 및 타이밍 취소
        fragment.seekRunnable?.let(fragment.handler::removeCallbacks)
        fragment.seekRunnable = null
        fragment.cancelDownloadTask()

        // 2. 해당 씬이 이미 캐시에 있는지 확인
        val cachedItem = dataFactory.getItem(fragment.currentSceneNo)
        if (cachedItem != null) {
            // 캐시가 있다면 30ms 후 이미지 표시
            fragment.seekRunnable = Runnable {
                // Nulling the field first marks that nothing is pending once display begins.
                fragment.seekRunnable = null
                // The scene number is taken at run time, so it reflects the latest position.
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
        val pageFragment = fragment.activity?.supportFragmentManager?.findFragmentById(ViewerIds.pageFragmentContainer)
        // Without a fragment in `pageFragmentContainer`, only the load step above takes effect.
        if (pageFragment != null) {
            pageFragment.view?.findViewById<View>(ViewerIds.seekHiddenView)?.visibility = View.INVISIBLE
            pageFragment.view?.findViewById<View>(ViewerIds.seekVisibleView)?.visibility = View.VISIBLE
        }
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        listener.onProgressChanged(seekBar, progress, fromUser)
        // Non-user changes go to the wrapped listener alone.
        if (fromUser) {
            refreshPlayback()
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        listener.onStartTrackingTouch(seekBar)
        
        // 미리보기 배경 노출
        val pageFragment = fragment.activity?.supportFragmentManager?.findFragmentById(ViewerIds.pageFragmentContainer)
        pageFragment?.view?.findViewById<View>(ViewerIds.seekPreview)?.visibility = View.VISIBLE

        // Loading on touch start covers a touch that never changes progress.
        refreshPlayback()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        listener.onStopTrackingTouch(seekBar)

        // 진행 중이던 다운로드 및 타이밍 취소
        fragment.seekRunnable?.let(fragment.handler::removeCallbacks)
        // Release clears the post and download, so nothing loads after the drag ends.
        fragment.seekRunnable = null
        fragment.cancelDownloadTask()

        // 미리보기 배경 숨김
        val pageFragment = fragment.activity?.supportFragmentManager?.findFragmentById(ViewerIds.pageFragmentContainer)
        pageFragment?.view?.findViewById<View>(ViewerIds.seekPreview)?.visibility = View.GONE
    }
}
