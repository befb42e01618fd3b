// Stand-in for opensubtitles-android's OpenSubtitleItem, with the fields this app reads: the
// subtitle's file name and the address it is downloaded from.
package com.masterwok.opensubtitlesandroid.models

data class OpenSubtitleItem(val subFileName: String?, val subDownloadLink: String?)
