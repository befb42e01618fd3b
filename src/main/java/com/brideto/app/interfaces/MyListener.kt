package com.brideto.app.interfaces

/**
 * Result of a background task. done() is optional for listeners that only want the outcome.
 */
interface MyListener {
    fun onSuccess()

    fun onFailure()

    fun done() {}
}
