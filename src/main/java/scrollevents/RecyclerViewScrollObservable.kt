package scrollevents

import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding3.internal.checkMainThread
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.MainThreadDisposable

internal class RecyclerViewScrollObservable(private val view: RecyclerView) : Observable<RecyclerViewScrollEvent?>() {

  override fun subscribeActual(observer: Observer<in RecyclerViewScrollEvent?>) {
    // When checkMainThread rejects the observer, no listener is added and nothing is emitted.
    if (!checkMainThread(observer)) {
      return
    }

    val disposable = ScrollEventDisposable(view, observer)
    // The observer receives the disposable before the listener is attached to the view.
    observer.onSubscribe(disposable)
    view.addOnScrollListener(disposable.listener)
  }

  internal class ScrollEventDisposable(private val recyclerView: RecyclerView,
      observer: Observer<in RecyclerViewScrollEvent?>) : MainThreadDisposable() {

    internal val listener = object : RecyclerView.OnScrollListener() {
      override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        // Events are only forwarded while this is not disposed.
        if (!isDisposed) {
          observer.onNext(RecyclerViewScrollEvent(view, dx, dy))
        }
      }
    }

    /**
     * Detaches the listener, so this view stops calling this observer.
     */
    override fun onDispose() {
      recyclerView.removeOnScrollListener(listener)
    }
  }
}
