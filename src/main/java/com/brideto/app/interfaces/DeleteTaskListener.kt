package com.brideto.app.interfaces

import android.content.Context

/**
 * Progress counts are one-based: the first deleted file of five reports 1 of 5.
 */
interface DeleteTaskListener {
    fun onDeletionSuccess(context: Context, message: String?)

    fun onDeletionProcess(context: Context, deletedFileCount: Int, totalFileCount: Int)

    fun onDeletionFailed(context: Context, err: String?)
}
