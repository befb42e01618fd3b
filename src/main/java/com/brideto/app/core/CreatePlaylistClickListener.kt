/*
 * Handles a dialog button press by saving a new playlist, named from the text field, to the
 * database on a background coroutine.
 */
package com.brideto.app.core

import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.widget.EditText
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelPlaylist
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CreatePlaylistClickListener(context: Context?, editName: EditText?) : DialogInterface.OnClickListener {
    private var editName: EditText? = null
    private var context: Context? = null
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        if (context == null) return
        VionUtils.log("dialog button clicked")
        // Only a zero-length name is rejected, so a name made only of spaces still creates a
        // playlist.
        if (!TextUtils.isEmpty(editName!!.text.toString())) {
            val p = ModelPlaylist(0, editName!!.text.toString())
            // The insert runs on Dispatchers.IO in a fresh CoroutineScope, so the dialog neither
            // waits for it nor can cancel it.
            CoroutineScope(Dispatchers.IO).launch {
                val dao = VionDatabase.getInstance(context!!).DAO
                dao.createPlaylist(p)
            }
        }
    }

    /**
     * The constructor arguments are stored here; a null context makes onClick return at once.
     */
    init {
        this.context = context
        this.editName = editName
    }
}
