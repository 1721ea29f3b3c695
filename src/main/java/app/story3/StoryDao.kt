/*
 * Reads, writes and deletes story rows for one book and format type; every query filters on bookId
 * and formatType, and exId or no narrows that to a single row. Inserting a story whose key already
 * exists replaces the old row.
 */
package app.story3

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import jp.qualalia.spica.nextviewer.data.local.story.FormatType

@Dao
interface StoryDao {

    /**
     * LIMIT -1 lifts the row cap in SQLite, so this returns every row after the first offset rows
     * in exId order; offset 10 skips the ten lowest exIds.
     */
    @Query("SELECT * FROM story WHERE bookId = (:bookId) AND formatType = (:formatType) ORDER BY exId ASC LIMIT -1 OFFSET (:offset)")
    fun getStoriesWithOffset(bookId: Int, formatType: FormatType, offset: Int): List<StoryEntity>

    @Query("SELECT * FROM story WHERE bookId = (:bookId) AND formatType = (:formatType) And exId = (:exId)")
    fun getStory(bookId: Int, formatType: FormatType, exId: Int): StoryEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertStories(stories: List<StoryEntity>)

    /**
     * Same rows and order as getStoriesWithOffset with offset 0.
     */
    @Query("SELECT * FROM story WHERE bookId = (:bookId) AND formatType = (:formatType) ORDER BY exId ASC")
    fun getAllStories(bookId: Int, formatType: FormatType): List<StoryEntity>?

    @Query("SELECT * FROM story WHERE bookId = (:bookId) AND formatType = (:formatType) And `no` = (:no)")
    fun getStoryByNo(bookId: Int, formatType: FormatType, no: Int): StoryEntity?

    @Query("SELECT `no` FROM story WHERE bookId = (:bookId) AND formatType = (:formatType) And exId = (:exId)")
    fun getNo(bookId: Int, formatType: FormatType, exId: Int): Int

    /**
     * Removes at most one row, since bookId, exId and formatType together form the table's primary
     * key.
     */
    @Query("DELETE FROM story WHERE bookId = (:bookId) AND formatType = (:formatType) And exId = (:exId)")
    fun deleteStory(bookId: Int, formatType: FormatType, exId: Int)

}
