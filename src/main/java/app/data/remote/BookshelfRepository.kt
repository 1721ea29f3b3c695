/*
 * Wraps the bookshelf and dust box server endpoints in RxJava sources, so callers get results by
 * subscribing instead of handling callbacks. Each method returns a lazy Completable or Observable.
 * On subscribe, its body sets up ApiClient with the stored Context, sends one request made from
 * name/value pairs, and parses the callback response into an ApiResult typed to the expected
 * response class. Success becomes onComplete, or onNext with a value taken from the response body
 * or from the request arguments. Failure becomes an ApiException when a result code exists,
 * otherwise a bare Throwable. Nothing but the Context is kept between calls, so methods can be
 * called in any order.
 */
package app.data.remote

import android.content.Context
import api.ApiClient
import api.ApiResult
import app.bookshelf.FilterPreferences
import errors.ApiException
import io.reactivex.Completable
import io.reactivex.Observable
import jp.qualalia.spica.nextviewer.api.response.Book
import jp.qualalia.spica.nextviewer.api.response.Bookshelf
import jp.qualalia.spica.nextviewer.api.response.BookshelfResponse
import jp.qualalia.spica.nextviewer.api.response.BookshelvesResponse
import jp.qualalia.spica.nextviewer.api.response.DustBoxResponse
import jp.qualalia.spica.nextviewer.api.response.EditBookshelfResponse
import jp.qualalia.spica.nextviewer.api.response.SimpleResponse as BookshelfEditBookResponse
import jp.qualalia.spica.nextviewer.api.response.UnreadableBooksResponse

/**
 * Holds only the Context. Every method passes it to ApiClient setup, and the two list fetches also
 * pass it to FilterPreferences to read the current filter settings.
 */
class BookshelfRepository(
    private val context: Context
) {



    /**
     * Sends the given book IDs to the dust box move endpoint together with the target bookshelf
     * ID. The Completable completes when the server reports success and carries no data.
     */
    fun moveDustboxBooks(bookshelfIDTo: String, bookIDs: List<String>): Completable {
        // Completable.create runs this body again for each subscription, so every subscriber
        // triggers its own POST.
        return Completable.create { emitter ->
            try {
                // Every method calls configureEndpoint and then initialize before its request, in
                // this order, so no method depends on another having run first.
                ApiClient.configureEndpoint(context)
                ApiClient.initialize(context)
                // The pair list is built inline with a String value and a List value, so its
                // element type is inferred wide enough to hold both.
                ApiClient.post(
                    "v3/auth/bookshelf/dustbox/move",
                    mutableListOf(
                        "bookshelf_id_to" to bookshelfIDTo,
                        "books" to bookIDs
                    ),
                    true
                ) { response ->
                    if (emitter.isDisposed) return@post
                    // Parsing against the shared simple response type is enough here, because only
                    // the success flag and result code are read.
                    val result = ApiResult(response, BookshelfEditBookResponse::class.java)
                    if (result.isSuccess) {
                        emitter.onComplete()
                    } else {
                        // This mapping repeats in every method: a server result code becomes an
                        // ApiException that carries it. Without a code, subscribers get a plain
                        // Throwable with no message.
                        val errorCode = result.resCode
                        if (errorCode != null) emitter.onError(ApiException(errorCode))
                        else emitter.onError(Throwable())
                    }
                }
            } catch (e: Exception) {
                // Catches exceptions thrown while setting up ApiClient or sending the request. The
                // disposed check keeps them from reaching a subscriber that has already gone.
                if (!emitter.isDisposed) emitter.onError(e)
            }
        }
    }




    /**
     * Fetches one page of books plus the total count. The page is set by offset and count, and the
     * list is narrowed by the filters saved in FilterPreferences and by the optional bookshelf.
     */
    fun fetchBookshelfBooks(
        offset: Int,
        count: Int,
        bookshelfID: String,
        sortKey: FilterPreferences.SortOrder,
        orderKey: FilterPreferences.SortDirection
    ): Observable<Pair<List<Book>, Int>> {
        // The filter values are read inside this body, so each subscription uses whatever
        // preferences are stored at that moment, not when the method was called.
        return Observable.create { emitter ->
            try {
                ApiClient.configureEndpoint(context)
                ApiClient.initialize(context)

                // offset and count are sent as strings, so offset 40 with count 20 becomes "40"
                // and "20". The sort enums are added as objects, and ApiClient decides how to
                // encode them.
                val params = mutableListOf(
                    "genre_filter" to FilterPreferences.getGenreFilter(context),
                    "read_status_filter" to FilterPreferences.getReadStatus(context),
                    "purchase_status_filter" to FilterPreferences.getPurchaseStatus(context),
                    "title_type_filter" to FilterPreferences.getTitleType(context),
                    "book_schedule_filter" to FilterPreferences.getScheduleFilter(context),
                    "sort_key" to sortKey,
                    "sort_order" to orderKey,
                    "offset" to offset.toString(),
                    "count" to count.toString()
                )
                // The bookshelf filter is only sent when an ID is given
                if (!bookshelfID.isBlank()) {
                    // isBlank treats both "" and "  " as no ID, so the request covers all shelves.
                    // An ID such as "12" adds one more pair to the list.
                    params += "bookshelf_id" to bookshelfID
                }

                // Reads the data with GET, unlike the book moves and deletes, which use POST.
                ApiClient.get("v3/auth/bookshelf", params, true) { response ->

                    if (emitter.isDisposed) return@get
                    // If the callback returns after disposal, the response is not parsed at all.
                    // This check comes first in every callback for the same reason.
                    val result = ApiResult(response, BookshelfResponse::class.java)
                    if (result.isSuccess) {
                        val body = result.value as BookshelfResponse
                        // Both books and booksCount must be present in a successful body. Either
                        // one being null throws a NullPointerException here, unlike the dust box
                        // fetch, which falls back to defaults.
                        emitter.onNext(body.books!!.toList() to body.booksCount!!)
                    } else {
                        val errorCode = result.resCode
                        if (errorCode != null) emitter.onError(ApiException(errorCode))
                        else emitter.onError(Throwable())
                    }
                }
            } catch (e: Exception) {
                if (!emitter.isDisposed) emitter.onError(e)
            }
        }
    }

    /**
     * Same paging, filter and sort parameters as the bookshelf fetch, but there is never a
     * bookshelf_id, and the request goes to the dust box endpoint.
     */
    fun fetchDustbox(
        offset: Int,
        count: Int,
        sortKey: FilterPreferences.SortOrder,
        orderKey: FilterPreferences.SortDirection
    ): Observable<Pair<List<Book>, Int>> {
        return Observable.create { emitter ->
            try {
                ApiClient.configureEndpoint(context)
                ApiClient.initialize(context)

                val params = mutableListOf(
                    "genre_filter" to FilterPreferences.getGenreFilter(context),
                    "read_status_filter" to FilterPreferences.getReadStatus(context),
                    "purchase_status_filter" to FilterPreferences.getPurchaseStatus(context),
                    "title_type_filter" to FilterPreferences.getTitleType(context),
                    "book_schedule_filter" to FilterPreferences.getScheduleFilter(context),
                    "sort_key" to sortKey,
                    "sort_order" to orderKey,
                    "offset" to offset.toString(),
                    "count" to count.toString()
                )

                ApiClient.get("v3/auth/bookshelf/dustbox", params, true) { response ->
                    if (emitter.isDisposed) return@get
                    val result = ApiResult(response, DustBoxResponse::class.java)
                    if (result.isSuccess) {
                        // Null-safe reads turn a successful response with no body or no list into
                        // an empty list. A missing count becomes 0, so that case emits (emptyList,
                        // 0).
                        val books = (result.value as DustBoxResponse?)?.books?.toList() ?: emptyList()
                        val total = (result.value as DustBoxResponse?)?.booksCount ?: 0
                        emitter.onNext(books to total)
                    } else {
                        val errorCode = result.resCode
                        if (errorCode != null) emitter.onError(ApiException(errorCode))
                        else emitter.onError(Throwable())
                    }
                }
            } catch (e: Exception) {
                if (!emitter.isDisposed) emitter.onError(e)
            }
        }
    }

    /**
     * Requests the list of book IDs marked unreadable. It uses the v2 path and sends no
     * parameters, passing null instead of an empty list.
     */
    fun fetchUnreadableBookIds(): Observable<List<Int>> {
        return Observable.create { emitter ->
            try {
                ApiClient.configureEndpoint(context)
                ApiClient.initialize(context)
                ApiClient.get("v2/auth/unreadable_books", null, true) { response ->
                    if (emitter.isDisposed) return@get
                    val result = ApiResult(response, UnreadableBooksResponse::class.java)
                    if (result.isSuccess) {
                        // Emits the bookIds field as it is. The !! throws if a successful result
                        // has no parsed value.
                        emitter.onNext(result.value!!.bookIds)
                    } else {
                        val errorCode = result.resCode
                        if (errorCode != null) emitter.onError(ApiException(errorCode))
                        else emitter.onError(Throwable())
                    }
                }
            } catch (e: Exception) {
                if (!emitter.isDisposed) emitter.onError(e)
            }
        }
    }

    /**
     * Loads every bookshelf of the signed-in account in one request, with no paging parameters.
     */
    fun fetchBookshelves(): Observable<List<Bookshelf>> {
        return Observable.create { emitter ->
            try {
                ApiClient.configureEndpoint(context)
                ApiClient.initialize(context)
                ApiClient.get("v3/auth/bookshelves", null, true) { response ->

                    if (emitter.isDisposed) return@get
                    val result = ApiResult(response, BookshelvesResponse::class.java)
                    if (result.isSuccess) {
                        // A successful response without a bookshelf field emits an empty list, so
                        // subscribers never receive null.
                        emitter.onNext((result.value as BookshelvesResponse?)?.bookshelf ?: emptyList())
                    } else {
                        val code = result.resCode
                        if (code != null) emitter.onError(ApiException(code))
                        else emitter.onError(Throwable())
                    }
                }
            } catch (e: Exception) {
                if (!emitter.isDisposed) emitter.onError(e)
            }
        }
    }





    /**
     * Adds the given books to one bookshelf. On success it emits the same bookshelfID that was
     * passed in, so a subscriber can tell which shelf to refresh.
     */
    fun addBooksToBookshelf(bookshelfID: String, bookIDs: List<String>): Observable<String> {
        return Observable.create { emitter ->
            try {
                ApiClient.configureEndpoint(context)
                ApiClient.initialize(context)
                // Casting the list to Any gives both pairs the type Pair<String, Any>. Otherwise
                // mutableListOf would infer a narrower common type from the String and List
                // values.
                val params = mutableListOf(
                    "bookshelf_id" to bookshelfID,
                    "books" to bookIDs as Any  // List<String> を Any として追加
                )
                ApiClient.post("v3/auth/bookshelf/book/add", params, true) { response ->
                    if (emitter.isDisposed) return@post
                    val result = ApiResult(response, BookshelfEditBookResponse::class.java)
                    if (result.isSuccess) {
                        // The emitted value comes from the argument, not the response, because the
                        // simple response type carries no bookshelf data.
                        emitter.onNext(bookshelfID)
                    } else {
                        val errorCode = result.resCode
                        if (errorCode != null) {
                            emitter.onError(ApiException(errorCode))
                        } else {
                            emitter.onError(Throwable())
                        }
                    }
                }
            } catch (e: Exception) {
                if (!emitter.isDisposed) emitter.onError(e)
            }
        }
    }

    /**
     * Creates a bookshelf from its name through a GET request. It emits the bookshelf object that
     * the server returns, including whatever ID the server assigned.
     */
    fun addBookshelf(bookshelfName: String): Observable<Bookshelf> {
        return Observable.create { emitter ->
            try {
                ApiClient.configureEndpoint(context)
                ApiClient.initialize(context)
                val params = mutableListOf("bookshelf_name" to bookshelfName)
                ApiClient.get("v3/auth/bookshelf/add", params, true) { response ->
                    if (emitter.isDisposed) return@get
                    val result = ApiResult(response, EditBookshelfResponse::class.java)
                    if (result.isSuccess) {
                        val bookshelf = (result.value as EditBookshelfResponse?)?.bookshelf
                        // A result marked as success but without a bookshelf is still sent as an
                        // error, because there is nothing to emit.
                        if (bookshelf != null) emitter.onNext(bookshelf)
                        else emitter.onError(Throwable())
                    } else {
                        val errorCode = result.resCode
                        if (errorCode != null) {
                            emitter.onError(ApiException(errorCode))
                        } else {
                            emitter.onError(Throwable())
                        }
                    }
                }
            } catch (e: Exception) {
                if (!emitter.isDisposed) emitter.onError(e)
            }
        }
    }

    /**
     * Asks the server to delete everything in the dust box. No book IDs are sent, and the request
     * is a GET.
     */
    fun emptyDustbox(): Completable {
        return Completable.create { emitter ->
            try {
                ApiClient.configureEndpoint(context)
                ApiClient.initialize(context)
                ApiClient.get("v3/auth/bookshelf/dustbox/delete/all", null, true) { response ->
                    if (emitter.isDisposed) return@get
                    val result = ApiResult(response, BookshelfEditBookResponse::class.java)
                    if (result.isSuccess) {
                        emitter.onComplete()
                    } else {
                        val errorCode = result.resCode
                        if (errorCode != null) {
                            emitter.onError(ApiException(errorCode))
                        } else {
                            emitter.onError(Throwable())
                        }
                    }
                }
            } catch (e: Exception) {
                if (!emitter.isDisposed) emitter.onError(e)
            }
        }
    }



    /**
     * Works like addBooksToBookshelf but posts to the delete path. It emits the passed bookshelfID
     * once the server confirms the removal.
     */
    fun removeBooksFromBookshelf(bookshelfID: String, bookIDs: List<String>): Observable<String> {
        return Observable.create { emitter ->
            try {
                ApiClient.configureEndpoint(context)
                ApiClient.initialize(context)
                val params = mutableListOf(
                    "bookshelf_id" to bookshelfID,
                    "books" to bookIDs as Any
                )
                ApiClient.post("v3/auth/bookshelf/book/delete", params, true) { response ->
                    if (emitter.isDisposed) return@post
                    val result = ApiResult(response, BookshelfEditBookResponse::class.java)
                    if (result.isSuccess) {
                        emitter.onNext(bookshelfID)
                    } else {
                        val errorCode = result.resCode
                        if (errorCode != null) {
                            emitter.onError(ApiException(errorCode))
                        } else {
                            emitter.onError(Throwable())
                        }
                    }
                }
            } catch (e: Exception) {
                if (!emitter.isDisposed) emitter.onError(e)
            }
        }
    }

    /**
     * Permanently deletes only the listed books from the dust box. The only parameter is the ID
     * list, and the Completable just signals success.
     */
    fun deleteDustboxBooks(bookIDs: List<String>): Completable {
        return Completable.create { emitter ->
            try {
                ApiClient.configureEndpoint(context)
                ApiClient.initialize(context)
                val params = mutableListOf("books" to bookIDs as Any)
                ApiClient.post("v3/auth/bookshelf/dustbox/delete", params, true) { response ->
                    if (emitter.isDisposed) return@post
                    val result = ApiResult(response, BookshelfEditBookResponse::class.java)
                    if (result.isSuccess) {
                        emitter.onComplete()
                    } else {
                        val errorCode = result.resCode
                        if (errorCode != null) {
                            emitter.onError(ApiException(errorCode))
                        } else {
                            emitter.onError(Throwable())
                        }
                    }
                }
            } catch (e: Exception) {
                if (!emitter.isDisposed) emitter.onError(e)
            }
        }
    }

    /**
     * Sends both the ID and the name of the given bookshelf. It emits the bookshelf from the
     * server response, not the argument, so its fields reflect what the server returns.
     */
    fun deleteBookshelf(bookshelf: Bookshelf): Observable<Bookshelf> {
        return Observable.create { emitter ->
            try {
                ApiClient.configureEndpoint(context)
                ApiClient.initialize(context)
                val params = mutableListOf(
                    "bookshelf_id" to bookshelf.bookshelfId,
                    "bookshelf_name" to bookshelf.bookshelfName
                )
                ApiClient.get("v3/auth/bookshelf/delete", params, true) { response ->
                    if (emitter.isDisposed) return@get
                    val result = ApiResult(response, EditBookshelfResponse::class.java)
                    if (result.isSuccess) {
                        // Just like addBookshelf, a success without a bookshelf in the body
                        // becomes a bare Throwable.
                        val b = (result.value as EditBookshelfResponse?)?.bookshelf
                        if (b != null) emitter.onNext(b)
                        else emitter.onError(Throwable())
                    } else {
                        val errorCode = result.resCode
                        if (errorCode != null) {
                            emitter.onError(ApiException(errorCode))
                        } else {
                            emitter.onError(Throwable())
                        }
                    }
                }
            } catch (e: Exception) {
                if (!emitter.isDisposed) emitter.onError(e)
            }
        }
    }

    /**
     * Renames a bookshelf. The caller passes a Bookshelf with the existing ID and the new name,
     * and both are sent as query parameters.
     */
    fun editBookshelf(bookshelf: Bookshelf): Observable<Bookshelf> {
        return Observable.create { emitter ->
            try {
                ApiClient.configureEndpoint(context)
                ApiClient.initialize(context)
                val params = mutableListOf(
                    "bookshelf_id" to bookshelf.bookshelfId,
                    "bookshelf_name" to bookshelf.bookshelfName
                )
                ApiClient.get("v3/auth/bookshelf/edit", params, true) { response ->
                    if (emitter.isDisposed) return@get
                    val result = ApiResult(response, EditBookshelfResponse::class.java)
                    if (result.isSuccess) {
                        val b = (result.value as EditBookshelfResponse?)?.bookshelf
                        // Subscribers receive the server's copy of the edited shelf. If the
                        // response omits it, they receive an error even though the server reported
                        // success.
                        if (b != null) emitter.onNext(b) else emitter.onError(Throwable())
                    } else {
                        val code = result.resCode
                        // Uses the same result code mapping as the other methods, written on one
                        // line.
                        if (code != null) emitter.onError(ApiException(code)) else emitter.onError(Throwable())
                    }
                }
            } catch (e: Exception) {
                if (!emitter.isDisposed) emitter.onError(e)
            }
        }
    }

}
