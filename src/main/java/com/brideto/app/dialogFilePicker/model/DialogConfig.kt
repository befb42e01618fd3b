/*
 * Builds a fixed picker setup through a chained builder; each setter returns the builder, and
 * build takes the values set so far.
 */
package com.brideto.app.dialogFilePicker.model

import android.os.Environment

/**
 * Where the file picker starts and which files it lists besides folders.
 */
class DialogConfig private constructor(val initialDirectory: String, val supportFiles: List<SupportFile>) {

    class Builder {
        /**
         * Used when initialDirectory is never called: the primary external storage root.
         */
        private var initialDirectory = Environment.getExternalStorageDirectory().absolutePath
        private var supportFiles = listOf<SupportFile>()

        fun initialDirectory(path: String) = apply { initialDirectory = path }

        fun supportFiles(vararg files: SupportFile) = apply { supportFiles = files.toList() }

        fun build() = DialogConfig(initialDirectory, supportFiles)
    }
}
