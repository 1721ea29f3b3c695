package scrollevents

import androidx.annotation.CheckResult
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable

/**
 * Create an observable which emits a [RecyclerViewScrollEvent] whenever this view scrolls.
 */
@CheckResult fun RecyclerView.scrollEvents(): Observable<RecyclerViewScrollEvent?> {
  // Each call returns a new observable, and every subscription adds its own scroll listener.
  return RecyclerViewScrollObservable(this)
}
