/*
 * BookshelfAdapter subclass for BookSelectDialog2 that adds nothing and forwards its fragment and
 * list.
 */
package app.bookshelf2

import app.dialog2.BookSelectDialog2

class ChoiceDialog(dialogFragment: BookSelectDialog2, list: MutableList<BookshelfAdapter.BookItem>) : BookshelfAdapter(dialogFragment, list)
