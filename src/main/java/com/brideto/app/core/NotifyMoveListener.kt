/*
 * Calls the listener's onSuccess when one is given; a null listener does nothing.
 */
package com.brideto.app.core

import com.brideto.app.interfaces.MyListener

suspend inline fun notifyMoveListener(myListener: MyListener?) {
    myListener?.onSuccess()
}
