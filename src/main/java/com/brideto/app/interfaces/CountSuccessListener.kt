/*
 * Hands on the count that a task reports on success.
 */
package com.brideto.app.interfaces

interface CountSuccessListener {
    fun onSuccess(count: Int)
}
