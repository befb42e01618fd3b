/*
 * Runs queue writes through the database DAO on the IO dispatcher and reports the result to an
 * optional listener on the main thread. The calling thread never blocks. The listener callback is
 * the only sign that a write has finished.
 */
package com.brideto.app.core.database

import android.content.Context
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.interfaces.MyListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QueueUpdater {

    companion object {

        fun insertQueue(context: Context, list: List<ModelGenericFile>, myListener: MyListener? = null) {
            // A new scope is created on each call and is not tied to any lifecycle, so nothing can
            // cancel or await this write.
            CoroutineScope(IO).launch {
                try {
                    VionDatabase.getInstance(context).DAO.addQueue(list)
                    withContext(Main){
                        myListener?.onSuccess()
                    }

                } catch (exception: Exception) {
                    // Any Exception thrown by the DAO, including a database error, reaches the
                    // caller only as onFailure.
                    withContext(Main){
                        myListener?.onFailure()
                    }
                }
            }
        }


        /**
         * If setPlaying throws, the listener gets no callback, so a caller waiting on myListener
         * never hears back.
         */
        fun setIsPlaying(context: Context, item: ModelGenericFile, myListener: MyListener? = null) {
            CoroutineScope(IO).launch {
                try {
                    VionDatabase.getInstance(context).DAO.setPlaying(item)
                    withContext(Main){
                        myListener?.onSuccess()
                    }
                } catch (exception: Exception) {
                    // failures are ignored here
                }
            }
        }
    }
}
