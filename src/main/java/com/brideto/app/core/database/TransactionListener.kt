package com.brideto.app.core.database

/**
 * Told when a database write is done. A listener may override either member: onSuccess passes on
 * to onComplete unless it is overridden.
 */
interface TransactionListener {
    fun onSuccess() {
        onComplete()
    }

    fun onComplete() {}
}
