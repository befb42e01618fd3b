package com.brideto.app.dialogFilePicker.model

/**
 * A file ending the picker lists, such as ".srt", and the icon its rows show.
 */
class SupportFile(val extension: String, val icon: Int)
