package scrollevents

import androidx.recyclerview.widget.RecyclerView
import o3.i_2
import o3.m_2

internal class RecyclerViewScrollObservable(private val view: RecyclerView) : i_2<RecyclerViewScrollEvent?>() {

  override fun U(observer: m_2<in RecyclerViewScrollEvent?>) {
    // When k3.a_2.a rejects the observer, no listener is added and nothing is emitted.
    if (!k3.a_2.a(observer)) {
      return
    }

    val disposable = ScrollEventDisposable(view, observer)
    // The observer receives the disposable before the listener is attached to the view.
    observer.d(disposable)
    view.addOnScrollListener(disposable.listener)
  }

  internal class ScrollEventDisposable(private val recyclerView: RecyclerView,
      observer: m_2<in RecyclerViewScrollEvent?>) : p3.a_2() {

    internal val listener = object : RecyclerView.OnScrollListener() {
      override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        // Events are only forwarded while f() returns false.
        if (!f()) {
          observer.e(RecyclerViewScrollEvent(view, dx, dy))
        }
      }
    }

    /**
     * Detaches the listener, so this view stops calling this observer.
     */
    override fun a() {
      recyclerView.removeOnScrollListener(listener)
    }
  }
}
