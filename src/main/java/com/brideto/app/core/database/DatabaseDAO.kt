/*
 * Room DAO over the GenericFiles, Playlist_items and Playlists tables: annotated members are
 * turned into SQL calls by Room, and the members with bodies chain those calls into larger steps.
 * These steps cover insert-or-update by path, moving a folder, adding files to a playlist without
 * duplicates, ordering the play queue through the inQueue and positionInQueue columns, and the
 * playing and favourite flags. Some members are suspend functions and others block the calling
 * thread. No body is annotated as a transaction, so a failure partway leaves the earlier writes in
 * place. Listeners are called only after the steps before them have run.
 */
package com.brideto.app.core.database

import android.os.Build
import androidx.annotation.RequiresApi
import androidx.lifecycle.LiveData
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.VionUtils
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.core.models.ModelPlaylist
import com.brideto.app.core.models.ModelPlaylistItem
import com.brideto.app.interfaces.CountSuccessListener
import com.brideto.app.interfaces.InsertedListener
import com.brideto.app.interfaces.MyListener
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@androidx.room.Dao
interface DatabaseDAO {
    /**
     * Moves every file of a folder one row at a time: it loads the rows, rebuilds each path as the
     * new folder plus separator plus the file name, and saves each row with update.
     */
    fun updateFolderPathAndName(oldFolderPath: String, newFolderPath: String, newFolderName: String, transactionListener: TransactionListener? = null) {
        val all = getAllByFolderPath(oldFolderPath)
        if (all != null) {
            for (f in all) {
                f.folderName = newFolderName
                f.folderPath = newFolderPath
                f.path = newFolderPath+File.separator + f.name
                update(f)
            }
        }
        // Runs even when no row matched the old folder path.
        if (transactionListener != null) {
            transactionListener.onSuccess()
        }
    }

    /**
     * Does the same move in one statement, but keeps the text that follows the old folder path
     * instead of rebuilding it from name. SQL REPLACE swaps every occurrence in the path. For
     * example, "/a/b/x.mp4" with old "/a/b" and new "/c" becomes "/c/x.mp4".
     */
    @Query("UPDATE GenericFiles SET folder_name = :newFolderName, folder_path = :newFolderPath, " +
            "path = REPLACE (path, :oldFolderPath, :newFolderPath) WHERE folder_path = :oldFolderPath")
    fun updateFolderNow(oldFolderPath: String, newFolderPath: String, newFolderName: String)

    @Query("SELECT * FROM GenericFiles WHERE folder_path = :folderPath")
    fun getAllByFolderPath(folderPath: String): List<ModelGenericFile>?

    @Query("DELETE FROM GenericFiles WHERE folder_path = :folderPath")
    fun deleteFolder(folderPath: String)

    /**
     * Drops the file's membership in every playlist. The GenericFiles row is not touched.
     */
    @Query("DELETE FROM Playlist_items WHERE generic_file_id = :id")
    fun deleteFromAllPlaylists(id: Int)

    @Query("DELETE FROM GenericFiles WHERE type = 'video'")
    fun deleteAllVideos()

    /**
     * Rows are matched by path, not id. A null name or date writes NULL into that column.
     */
    @Query("UPDATE GenericFiles SET name = :name, date_added = :dateAdded, date_modified = :dateModified WHERE path = :path")
    fun updateGenericFile(name: String?, dateAdded: Long?, dateModified: Long?, path: String)

    /**
     * myListener is not passed to insertVideosToPlaylist, so it gets onSuccess here after the
     * loop, whatever happened inside it.
     */
    fun addAllToPlaylist(playlistId: Int, folderPath: String, myListener: MyListener? = null) {
        val files = getAllByFolderPath(folderPath)
        if (files != null) {
            insertVideosToPlaylist(playlistId, files as java.util.ArrayList<ModelGenericFile>)
        }
        if (myListener != null) {
            myListener.onSuccess()
        }
    }

    /**
     * With ABORT, a row whose key already exists makes the insert throw instead of replacing it.
     */
    @Insert(entity = ModelGenericFile::class, onConflict = OnConflictStrategy.ABORT)
    fun insertNow(modelGenericFile: ModelGenericFile)

    /**
     * Insert-or-update keyed on path. An existing row only gets its name and dates refreshed. A
     * file with a null path returns at once without calling the listener.
     */
    fun insert(modelGenericFile: ModelGenericFile, transactionListener: TransactionListener? = null) {
            val path = modelGenericFile.path ?: return
            if (getGenericFileByPath(path) == null)
                 insertNow(modelGenericFile)
            else {
                updateGenericFile(modelGenericFile.name,
                        modelGenericFile.dateAdded, modelGenericFile.dateModified, modelGenericFile.path!!)
            }
            if (transactionListener != null) {
                transactionListener.onSuccess()
            }
        }

    @Delete
    suspend fun delete(modelGenericFile: ModelGenericFile)

    /**
     * Removes the file row first, then its Playlist_items rows by the same id, then reports
     * success.
     */
    suspend fun delete(modelGenericFile: ModelGenericFile, transaction: TransactionListener? = null) {
        delete(modelGenericFile)
        if (modelGenericFile != null)

            deleteFromAllPlaylists(modelGenericFile.id)
         if (transaction != null) {
            transaction.onSuccess()
        }
    }

    @Query("UPDATE GenericFiles SET isNew = 0")
    fun setAllToNotNew()

    @Query("UPDATE GenericFiles SET isPlaying = 1 WHERE id = :id")
    suspend fun setIsPlaying(id: Int)

    /**
     * Clears isPlaying on all rows of this type before setting it on this id, so only this row is
     * left playing. The two statements run separately. type must be non-null.
     */
    suspend fun setPlaying(modelGenericFile: ModelGenericFile) {
        cleanOldIsPlaying(modelGenericFile.type!!)
        setIsPlaying(modelGenericFile.id)
        VionUtils.log("setting ${modelGenericFile.path} at playing")
    }

    /**
     * Reads the stored flag and writes the opposite one. An id with no row changes nothing.
     */
    suspend fun toggleFavourite(id: Int) {
        VionUtils.log("toggling id $id")
        val item = getById(id)
        VionUtils.log("is the item object null? ${item == null}")
        if (item != null) {
            if (item.isFavourite) {
                VionUtils.log("isFavourite true")
                setNotFavourite(id)
            } else {
                setFavourite(id)
                VionUtils.log("isFavourite false")
            }
        }
    }

    @Query("UPDATE GenericFiles SET isFavourite = 0 WHERE id = :id ")
    suspend fun setNotFavourite(id: Int)

    @Query("UPDATE GenericFiles SET isNew = 0 WHERE id = :id")
    suspend fun setNotNew(id: Int)

    @Query("UPDATE GenericFiles SET isFavourite = 1 WHERE id = :id")
    suspend fun setFavourite(id: Int)

    /**
     * Same statement as setFavourite, with no type filter.
     */
    @Query("UPDATE GenericFiles SET isFavourite = 1 WHERE id = :id")
    suspend fun setFavouriteVideo(id: Int)

    @Query("UPDATE GenericFiles SET isFavourite = 0 WHERE id = :id ")
    suspend fun setNotFavouriteVideo(id: Int)

    /**
     * Resets isPlaying for every row of the given type. setPlaying calls it before marking the new
     * row.
     */
    @androidx.room.Transaction
    @Query("UPDATE GenericFiles SET isPlaying = 0 WHERE type = :type" )
    suspend fun cleanOldIsPlaying(type: String)

    /**
     * The increment happens inside SQL, so the count is never read into Kotlin and written back.
     */
    @Query("UPDATE GenericFiles SET played_times = (played_times + 1) WHERE id = :id")
    fun incrementPlayedTimes(id: Int)

    /**
     * Returns null when the pair is absent. insertVideoToPlaylist uses that as its duplicate
     * check.
     */
    @Query("SELECT * FROM Playlist_items WHERE `playlist_id`= :playlistId AND `generic_file_id`= :genericFileId")
    fun getPlaylistItem(playlistId: Int, genericFileId: Int) : ModelPlaylistItem?

    @Query("SELECT generic_file_id FROM Playlist_items WHERE `playlist_id`= :playlistId AND `type`= :type")
    suspend fun getIdsFromPlaylist(playlistId: Int, type: String) : List<Int>

    /**
     * Overload with no filter: returns every playlist item.
     */
    @Query("SELECT * FROM Playlist_items")
    fun getPlaylistItem() : List<ModelPlaylistItem>

    /**
     * The LiveData emits again whenever Room sees the table change. NOCASE makes "apple" sort
     * before "Banana".
     */
    @Query("SELECT * FROM GenericFiles WHERE type = :genericType ORDER BY name COLLATE NOCASE ASC ")
    fun getAll(genericType:String): LiveData<List<ModelGenericFile>>

    @Query("SELECT * FROM GenericFiles WHERE type = 'audio' ORDER BY name COLLATE NOCASE ASC ")
    fun getAllAudios(): List<ModelGenericFile>

    @Query("SELECT * FROM GenericFiles WHERE type = 'audio' ORDER BY name COLLATE NOCASE ASC ")
    fun getAllAudiosLive(): LiveData<List<ModelGenericFile>>


    @Query("SELECT * FROM GenericFiles WHERE type = 'video' ORDER BY name COLLATE NOCASE ASC ")
    fun getAllVideos(): List<ModelGenericFile>

    @Query("SELECT * FROM GenericFiles WHERE type = 'video' ORDER BY name COLLATE NOCASE ASC ")
    fun getAllVideosLive(): LiveData<List<ModelGenericFile>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM GenericFiles WHERE id = :id ")
    suspend fun getById(id: Int): ModelGenericFile?

    @Query("SELECT * FROM GenericFiles WHERE id IN (:ids) ")
    suspend fun getByIds(ids: List<Int>): List<ModelGenericFile>

    /**
     * Returns one row per file, not per folder, sorted by folder name. Grouping into folders is
     * not done here.
     */
    @Query("SELECT * FROM GenericFiles WHERE type = :type ORDER BY type, folder_name COLLATE NOCASE ASC ")
    fun allFolders(type:String): LiveData<List<ModelGenericFile>>

    /**
     * Suspend form of the path lookup. insert uses the blocking getGenericFileByPath instead.
     */
    @Query("SELECT * FROM GenericFiles WHERE path = :path ")
    suspend fun getByPath(path: String): ModelGenericFile?

    @Query("SELECT * FROM GenericFiles WHERE path = :path ")
    fun getGenericFileByPath(path: String): ModelGenericFile?

    @Query("SELECT * FROM GenericFiles WHERE type = :type AND name LIKE '%' || :query || '%' ORDER BY name COLLATE NOCASE")
    fun searchFiles(query: String, type: String):LiveData<List<ModelGenericFile>>

   /**
    * Only rows whose isFavourite column is 1, of the given type.
    */
   @Query("SELECT * FROM GenericFiles WHERE type = :genericType AND isFavourite = 1 ORDER BY name COLLATE NOCASE ASC ")
    fun getFavourite(genericType: String): LiveData<List<ModelGenericFile>>

    /**
     * isNew stays 1 until setNotNew or setAllToNotNew clears it.
     */
    @Query("SELECT * FROM GenericFiles WHERE type = :genericType AND isNew = 1  ORDER BY name COLLATE NOCASE ASC ")
    fun getRecentlyAdded(genericType: String): LiveData<List<ModelGenericFile>>

    /**
     * played_times > 1 leaves out files played exactly once, so a file needs two plays to show up.
     */
    @Query("SELECT * FROM GenericFiles WHERE type = :genericType AND played_times > 1  ORDER BY played_times DESC")
    fun getMostPlayed(genericType: String): LiveData<List<ModelGenericFile>>

    @Query("SELECT * FROM GenericFiles WHERE type = :genericType AND played_times = 0  ")
    fun getNotPlayed(genericType: String): LiveData<List<ModelGenericFile>>

//  Queue
    @Query("SELECT * FROM GenericFiles WHERE type = :type AND inQueue = 1 ORDER BY positionInQueue ASC")
    fun getQueueList(type: String): List<ModelGenericFile>

    /**
     * Live form of getQueueList. It has the same filter and order.
     */
    @Query("SELECT * FROM GenericFiles WHERE type = :type AND inQueue = 1 ORDER BY positionInQueue ASC")
    fun getQueue(type: String): LiveData<List<ModelGenericFile>>

    /**
     * Matches the row by primary key and writes every column from the object, so any field the
     * object holds out of date overwrites the stored value.
     */
    @Update
    fun update(modelGenericFile: ModelGenericFile)

    @Insert(entity = ModelGenericFile::class, onConflict = OnConflictStrategy.ABORT)
    fun inQ(modelGenericFile: ModelGenericFile)

    /**
     * Only clears the inQueue flag. Old positionInQueue values stay until the next queue write.
     */
    @Query("UPDATE GenericFiles SET inQueue = 0 WHERE type = 'audio' AND inQueue = 1")
    suspend fun cleanAudioQueue()

    @Query("UPDATE GenericFiles SET inQueue = 0 WHERE type = 'video' AND inQueue = 1")
    suspend fun cleanVideoQueue()

    /**
     * Emits null when no row of the type is playing.
     */
    @Query("SELECT * FROM GenericFiles WHERE type = :type AND isPlaying = 1")
    fun getIsPlaying(type: String): LiveData<ModelGenericFile?>

    @Query("SELECT COUNT(generic_file_id) FROM PLAYLIST_items WHERE playlist_id = :playlistId AND type = :type")
    suspend fun getCountInPlaylist(playlistId: Int, type: String): Int

    /**
     * Counts before calling back and passes 0 for any negative count.
     */
    suspend fun getCountInPlaylist(playlistId: Int, type: String, listener: CountSuccessListener) {
        val count = getCountInPlaylist(playlistId, type)
        listener.onSuccess(if (count < 0) 0 else count)
    }

    /**
     * Selects only the playlist id column, one row for each Playlist_items entry of this file.
     */
    @Query("SELECT Playlists.id FROM Playlists JOIN " +
            "PLAYLIST_items ON Playlists.id = Playlist_items.playlist_id " +
            "WHERE generic_file_id = :genericFileId")
    fun getPlaylistsOfThisVideo(genericFileId: Int): List<ModelPlaylistItem>?


    // Find files on a specified folder

    @Query("SELECT * FROM GenericFiles WHERE folder_path = :folderPath AND type = :type ORDER BY name COLLATE NOCASE")
    fun getFolderFiles(folderPath: String, type: String): List<ModelGenericFile>

    /**
     * Room runs this query from the property getter. The LiveData re-emits when Playlists changes.
     */
    @get:Query("SELECT * FROM Playlists")
    val playlists: LiveData<List<ModelPlaylist>>

    @Insert(entity = ModelPlaylist::class, onConflict = OnConflictStrategy.ABORT)
    fun createPlaylist(modelPlaylist: ModelPlaylist)

    /**
     * Deletes by primary key. No statement in this method removes the playlist's Playlist_items
     * rows.
     */
    @Delete(entity = ModelPlaylist::class)
    suspend fun deletePlaylist(model: ModelPlaylist)

    @Insert(entity = ModelPlaylistItem::class, onConflict = OnConflictStrategy.ABORT)
    fun insertVideoToPlaylistNow(model: ModelPlaylistItem)

    @Query("DELETE FROM Playlist_items WHERE playlist_id = :playlistId AND generic_file_id = :videoId")
    fun deleteGenericFileFromPlaylist(playlistId: Int, videoId: Int)

    /**
     * Inserts only when this playlist and file pair is not stored yet. Both ids must be non-null.
     * The check and the insert are separate calls.
     */
    fun insertVideoToPlaylist(playlistItem: ModelPlaylistItem){
        if (getPlaylistItem(playlistItem.playlistId!!, playlistItem.genericFileId!!) == null){
            insertVideoToPlaylistNow(playlistItem)
        }
    }

    /**
     * Builds one playlist item per file from its id and type. Any throw stops the loop: earlier
     * inserts stay and onFailure is called instead of onSuccess.
     */
    fun insertVideosToPlaylist(playlistId: Int, list: java.util.ArrayList<ModelGenericFile>, myListener: MyListener? = null){
        try {
            for (f in list) {
                insertVideoToPlaylist(ModelPlaylistItem(0,f.id, playlistId, f.type))
            }
            if (myListener != null) {
                myListener.onSuccess()
            }
        }catch (e: Throwable) {
            if (myListener != null) {
                myListener.onFailure()
            }
        }
    }

    /**
     * Two queries: first the file ids stored for the playlist and type, then their rows. There is
     * no ORDER BY, so the rows do not follow the order of the ids.
     */
    suspend fun getPlaylistGenericFiles(playlistId: Int, type: String):  List<ModelGenericFile>{
        val ids = getIdsFromPlaylist(playlistId, type)
        return getByIds(ids)
    }

    /**
     * Puts the item right after the queued item marked playing. If the playing item is at index 2,
     * the new item gets position 3 and the items after it move down one. An empty queue makes the
     * item position 0 and marks it playing. If no queued item is playing, nothing is saved and the
     * listener is not called.
     */
    fun playNext(toBeInsertedItem: ModelGenericFile, insertedListener: InsertedListener? = null){
        // The queue comes back sorted by positionInQueue. Positions written below come from list
        // indexes, not from the stored values.
        val queue = getQueueList((toBeInsertedItem.type)!!)
        var inserted = false
        if (queue.isEmpty()){
            toBeInsertedItem.positionInQueue = 0
            toBeInsertedItem.inQueue = true
            toBeInsertedItem.isPlaying = true
            update(toBeInsertedItem)
            inserted = true

        } else {
            var indexOfCurrent = -1
            for ((i,item) in queue.withIndex()) {
                // Items after the playing one move down a place to make room.
                if (inserted && item.id != toBeInsertedItem.id) {
                    item.positionInQueue = i + 1
                    update(item)
                }
                // Once the playing item is found, the new item is placed right after it.
                // indexOfCurrent is then reset so the placement is not repeated for the items that
                // follow.
                if (item.isPlaying) indexOfCurrent = i
                if (indexOfCurrent != -1) {
                    toBeInsertedItem.inQueue = true
                    toBeInsertedItem.positionInQueue = (indexOfCurrent +1)
                    update(toBeInsertedItem)
                    inserted = true
                    indexOfCurrent = -1
                }
            }
        }
        // The callback is posted to the main dispatcher, so the listener runs on the main thread
        // while the writes above ran on the caller's thread.
        CoroutineScope(Dispatchers.Main).launch { if (inserted) insertedListener?.inserted() }
    }

    /**
     * Adds the item at the end of its type's queue. An empty queue gives position 0.
     */
    fun append(genericFileItem: ModelGenericFile){
        val queue = getQueueList(genericFileItem.type!!)
        if (queue.isEmpty()){
            genericFileItem.positionInQueue = 0
            genericFileItem.inQueue = true
            update(genericFileItem)
        } else {
            // The last list entry holds the highest position, so positions 0, 1 and 4 give the new
            // item 5. positionInQueue must be non-null.
            genericFileItem.positionInQueue = queue[queue.size-1].positionInQueue!! +1
            genericFileItem.inQueue = true
            update(genericFileItem)
        }
    }

    /**
     * Replaces the whole queue of the first item's type. The list must not be empty, since list[0]
     * is read. Items get positions 0 to n-1 in list order.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    suspend fun addQueue(list: List<ModelGenericFile>){
        // Only the first item's type decides which queue is cleared. Any other item is still
        // written with inQueue set.
        if (list[0].type.equals(CONTRACT.GENERIC_TYPE_AUDIO)) cleanAudioQueue() else cleanVideoQueue()
        list.forEachIndexed { i, item ->
            item.inQueue = true
            item.positionInQueue = i
            update(item)
        }
    }
}
