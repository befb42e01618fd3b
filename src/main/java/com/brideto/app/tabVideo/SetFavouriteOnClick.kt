package com.brideto.app.tabVideo

import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile

suspend fun setFavouriteOnClick(file: ModelGenericFile?, activity: VlcPlayerActivity) {

    // A null file is ignored and nothing is written to the database.
    if (file != null) {
        VionDatabase.getInstance(activity).getDAO().setFavouriteVideo(file.id)
    }
}
