/*
 * Marks the given video as favourite in the database by its id; a null file is ignored.
 */
package com.brideto.app.tabVideo

import android.app.Activity
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile

suspend fun setFavouriteVideo(file: ModelGenericFile?, activity: Activity) {

    if (file != null) {
        VionDatabase.getInstance(activity).DAO.setFavouriteVideo(file.id)
    }
}
