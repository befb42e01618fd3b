/*
 * The broadcast action sent after a moved video's row is deleted.
 */
package com.brideto.app.core

object Constants {
    const val ACTION_MEDIASTORE_UPDATED = "com.mzplayer.app.ACTION_MEDIASTORE_UPDATED"
}
