package app.comic.reader

/**
 * 특정 씬 인덱스의 다운로드를 시작하는 액션.
 *
 * @param index  다운로드할 씬 인덱스
 */
class SetIndexAction(
    private val viewer: ViewerFragment,
    private val index: Int
) : () -> Unit {
    /**
     * The index is fixed at construction, not read when invoked.
     */
    override fun invoke() { viewer.downloadScene(index) }
}
