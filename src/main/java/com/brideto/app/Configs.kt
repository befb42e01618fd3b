/*
 * Declares an empty singleton object with no members or state.
 */
package com.brideto.app

object Configs
