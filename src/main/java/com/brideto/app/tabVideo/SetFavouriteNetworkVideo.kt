/*
 * Marks the given file as a favourite video in the database by id, doing nothing when the file is
 * null.
 */
package com.brideto.app.tabVideo

import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile

class SetFavouriteNetworkVideo(val file: ModelGenericFile?,val activity: NetworkPlayerActivity)
{
    suspend operator fun invoke()
    {
        if (file != null)
        {
            VionDatabase.getInstance(activity).DAO.setFavouriteVideo(file.id)
        }
    }
}
