/*
 * Shows a file's properties as a list of label/value rows in a dialog about ten elevenths of the
 * screen wide. The adapter exists from construction, so setItem fills it whether it runs before or
 * after onCreate. onCreate only attaches that adapter to the recycler view. setItem builds the
 * rows from one file, with null entries splitting the rows into groups.
 */
package com.brideto.app.tabVideo.dialogs

import android.app.Activity
import android.app.Dialog
import android.graphics.Point
import android.os.Bundle
import android.view.Window
import android.view.WindowManager

import androidx.recyclerview.widget.RecyclerView

import com.brideto.app.R
import com.brideto.app.core.PropertiesAdapter
import com.brideto.app.core.VionUtils
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.core.models.ModelProperties

class PropertiesDialogVideo : Dialog {

    constructor(context: Activity,windowManager: WindowManager?)
            :super(context) {
        this.windowManager = windowManager
    }
    var windowManager: WindowManager? = null
    var recyclerView: RecyclerView?=null
    var adapter: PropertiesAdapter? = PropertiesAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.dialog_properties)
        val point = Point()
        // Fills point with the default display's size in pixels.
        windowManager?.defaultDisplay?.getSize(point)

        try {
            // Width uses integer division, for example 10 * 1080 / 11 = 981 pixels; height follows
            // the content.
            window?.setLayout(10 * (point.x) / 11, WindowManager.LayoutParams.WRAP_CONTENT);
        } catch (e: Exception) {
        }

        recyclerView = findViewById(R.id.recycler_view_properties)
        recyclerView?.adapter = adapter
    }

    fun setItem(modelGenericFile: ModelGenericFile?){
        // null entries act as separators between property groups
        val properties=ArrayList<ModelProperties?>()
        properties.add(ModelProperties("Name", modelGenericFile?.name))
        properties.add(ModelProperties("Folder name", modelGenericFile?.folderName))
        properties.add(ModelProperties("Full location", modelGenericFile?.path))
        // The size is formatted only when present; otherwise the row's value is null.
        properties.add(ModelProperties("Size", if (modelGenericFile?.size != null)modelGenericFile.size?.let {
            VionUtils.convertToStringRepresentation(
                it)
        } else null))
        properties.add(null)
        properties.add(ModelProperties("Duration", if (modelGenericFile?.duration != null)modelGenericFile.duration?.let {
            VionUtils.formatMillis(
                it)
        } else null))
        // The text puts height before width, joined by " X ".
        properties.add(ModelProperties("Resolution", modelGenericFile?.height.toString()+" X "+modelGenericFile?.width.toString()))
        properties.add(null)
        // The modified date is formatted as day-month-year.
        properties.add(ModelProperties("Modified", if (modelGenericFile?.dateModified != null)VionUtils.getDate(modelGenericFile.dateModified!!,
            "dd-MM-yyyy") else null))
        setTitle(modelGenericFile?.name)
        adapter?.setList(properties)
    }

    /**
     * Both false and null give "No".
     */
    private fun getYesNo(value: Boolean?): String {
        if (value==true)return "Yes"
        return "No"
    }


}
