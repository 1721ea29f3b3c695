package app.bookshelf

/**
 * The bookshelf screen as its presenter sees it: once the shelves are loaded it is handed the id
 * of the shelf to select (null for the one kept in the preferences) and the ids of all shelves.
 */
interface BookshelfView : ResultCallback
