/*
 * BookshelfAdapter subclass that adds no members and forwards its fragment and items.
 */
package app.bookshelf2

import app.dialog2.BaseBookshelfFragment

class BookListDialog(dialogFragment: BaseBookshelfFragment<*, *>, books: MutableList<BookshelfAdapter.BookItem>) : BookshelfAdapter(dialogFragment, books)
