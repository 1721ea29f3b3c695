package app.comic.reader

import app.comic.reader.ViewerFragment.MoveDirection

/**
 * 지정된 방향과 목록으로 스트리밍을 시작하는 액션.
 *
 * @param direction  스트리밍 방향
 * @param list       함께 전달할 인덱스 목록
 */
class RefreshSectionAction(
    private val viewer: ViewerFragment,
    private val direction: MoveDirection,
    private val list: List<Int>
) : () -> Unit {
    /**
     * Direction and list are the values given at construction, passed on unchanged.
     */
    override fun invoke() { viewer.startStreaming(direction, list) }
}
