package com.brideto.app.interfaces

/**
 * Called on the main thread once an item is in the queue.
 */
fun interface InsertedListener {
    fun inserted()
}
