/*
 * Searches OpenSubtitles for a video's subtitles and downloads a chosen one into a Subtitles
 * folder under the public Downloads directory. onCreateView sizes the dialog from the display
 * width and prefills the query with the file name minus its extension. It also wires the search
 * button, which runs the network search on an IO coroutine and passes the results back on the main
 * thread to a SubtitlesAdapter. The adapter reports a tap through onClicked, which starts the
 * download on another IO coroutine and dismisses the dialog at once. From then on the download
 * relies only on the context captured before dismissal.
 */
package com.brideto.app.tabVideo.dialogs

import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.masterwok.opensubtitlesandroid.OpenSubtitlesUrlBuilder
import com.masterwok.opensubtitlesandroid.models.OpenSubtitleItem
import com.masterwok.opensubtitlesandroid.services.OpenSubtitlesService
import com.brideto.app.R
import com.brideto.app.core.VionUtils
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.tabVideo.adapters.SubtitlesAdapter
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OnlineSubtitlesDialog(var modelGenericFile: ModelGenericFile? = null) : DialogFragment(), SubtitlesAdapter.ClickListener {

    var recyclerView: RecyclerView? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_subtitles, container, false)
        try {
            val displaymetrics = DisplayMetrics()
            (context as Activity).windowManager.defaultDisplay.getMetrics(displaymetrics)
            // Inflated without a container, the view has no params yet.
            val params = view.layoutParams ?: ViewGroup.LayoutParams(0, 0)
            // Integer arithmetic: a 1080 px wide screen gives 1080 * 6 / 7 = 925 px wide, and the
            // height below is also taken from the width, so 1080 px tall.
            params.width = displaymetrics.widthPixels * 6 / 7
            params.height = displaymetrics.widthPixels
            view.layoutParams = params
        } catch (e: Throwable) {
        }


        val editSearch = view.findViewById<EditText>(R.id.edit_query);
        modelGenericFile?.name?.let { name ->
            val dotIndex = name.lastIndexOf(".")
            val nameNoExt = if (dotIndex >= 0) name.substring(0, dotIndex) else name
            editSearch.setText(nameNoExt)
        }

        val searchBtn = view.findViewById<Button>(R.id.btn_search)
        view.findViewById<View>(R.id.btn_close).apply {
            setOnClickListener {
                dismiss()

            }
        }

        // Back presses and outside taps do nothing, so the dialog closes only through btn_close,
        // an empty search result or a tapped subtitle.
        isCancelable = false
        recyclerView = view.findViewById(R.id.recycler_view)

        searchBtn.setOnClickListener {


            // A blank query only shows a toast and starts no search.
            if (!TextUtils.isEmpty(editSearch.text.toString())) {
                if (VionUtils.hasInternet(context)) {
                    VionUtils.showToast(context, "Fetching data...")

                    // This scope is not bound to the fragment, so the search coroutine keeps
                    // running if the dialog is closed meanwhile.
                    CoroutineScope(Dispatchers.IO).launch {
                        val result = OpenSubtitlesService().search(
                                "YOUR_OPENSUBTITLES_USER_AGENT",
                                OpenSubtitlesUrlBuilder()
                                        .query(
                                                editSearch.text.toString()
                                                        .replace("_", " ")
                                                        .replace(".", " ")
                                        )
                                        .build()
                        )

                        withContext(Dispatchers.Main) {
                            // A null or empty result closes the dialog and shows a toast instead
                            // of showing an empty list.
                            if (result == null || result.isEmpty()) {
                                dismiss()
                                VionUtils.showToast(context, R.string.no_sub_found)
                                return@withContext
                            }

                            // Every successful search builds a fresh adapter, so earlier results
                            // are replaced rather than appended.
                            val adapter = SubtitlesAdapter()
                            adapter.setList(result.toList())
                            recyclerView?.adapter = adapter
                            recyclerView?.layoutManager = LinearLayoutManager(context)
                            // Taps on a result row arrive in onClicked below.
                            adapter.setClickListener(this@OnlineSubtitlesDialog)
                        }
                    }


                } else
                    VionUtils.showToast(context, "No internet available")

            } else
                VionUtils.showToast(context, "Enter a movie name")


        }

        return view
    }

    override fun onClicked(openSubtitleItem: OpenSubtitleItem?) {
        // Read now: dismiss() below detaches the fragment, after which its context is null.
        val context = context
        CoroutineScope(Dispatchers.IO).launch {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Subtitles")
            if (!dir.exists())
                dir.mkdirs()
            val path = dir.toString()

            // A null item or file name ends the coroutine before any toast or file write.
            val item = openSubtitleItem ?: return@launch
            val fileName = item.subFileName ?: return@launch
            val outputFile = File(path, fileName)
            // Proceeds only when the resolved file lies inside the Subtitles folder, so a name
            // such as "../x.srt" stops here.
            if (!outputFile.canonicalPath.startsWith(dir.canonicalPath + File.separator))
                return@launch
            VionUtils.showToast(context, "Download started ")

            try {
                // An existing file with the same name is replaced by a new empty one; exceptions
                // here are ignored and the download is still attempted.
                if (outputFile.exists()) {
                    outputFile.delete()
                }
                outputFile.createNewFile()
            } catch (exc: Exception) {
            }

            // Without a captured context nothing is downloaded, although the empty file created
            // above stays on disk.
            context?.let {
                val osService = OpenSubtitlesService()
                val uri = Uri.fromFile(outputFile)

                // The subtitle is written to the file URI of outputFile on this IO coroutine, and
                // only afterwards does the hint dialog show its absolute path on the main thread.
                osService.downloadSubtitle(
                        it, item, uri
                )

                withContext(Dispatchers.Main) {
                    VionUtils.displayHintDialog(it, "Downlaoded",
                            "Your subtitle was downloaded to the following location: \n " + outputFile.absolutePath,
                            "Ok",
                            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() },
                            false)

                }
            }
        }

        // Closes at once while the download coroutine keeps running.
        this@OnlineSubtitlesDialog.dismiss()
    }


}
