/*
 * Callbacks that push the A and B repeat times to a listener.
 */
package com.brideto.app.abRepeat

interface ABListener {
    fun setATime(time: Long)
    fun setBTime(time:Long)
}
