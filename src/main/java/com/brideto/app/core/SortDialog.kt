/*
 * Lets the user pick a sort field and a sort direction with two radio groups, each preselected
 * from the stored values and saved through VionUtils as soon as a choice changes. The refresh
 * button separately sends a broadcast with CONTRACT.ACTION_RESORT and closes, so changing options
 * alone sends nothing.
 */
package com.brideto.app.core

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.RadioGroup
import com.brideto.app.R

class SortDialog(context: Activity, var windowManager: WindowManager?) : Dialog(context) {

    var rGroupSort: RadioGroup? = null
    var rGroupSortStyle: RadioGroup? = null

    var btnRefreshLists: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)


        this.setContentView(R.layout.sort_dialog)

        // Size stays 0 by 0 unless a window manager with a display is supplied.
        val size = Point()
        if (windowManager != null) {
            val display =
                windowManager!!.defaultDisplay
            if (display != null) {
                display.getSize(size)
            }
        }
        try {
            // Width is ten elevenths of the display width, rounded down by integer division, so
            // 1080 px gives 981 px, and the height wraps the content. Any exception here is
            // swallowed and the default layout stays.
            if (window != null) window!!.setLayout(
                size.x * 10 / 11,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
        } catch (e: Exception) {
        }


        rGroupSort = findViewById(R.id.radio_group_sort)
        rGroupSortStyle = findViewById(R.id.radio_group_sortstyle)

        btnRefreshLists = findViewById(R.id.btn_refresh_lists)

        // Sort order: 1 = date, 2 = name, 3 = size, 4 = length
        val sort = VionUtils.getSort(context)
        // A stored value matching none of the cases leaves the group with no button checked.
        when (sort) {
            CONTRACT.SORT_BY_DATE -> rGroupSort?.check(R.id.rb_by_date)
            CONTRACT.SORT_BY_NAME -> rGroupSort?.check(R.id.rb_by_name)
            CONTRACT.SORT_BY_SIZE -> rGroupSort?.check(R.id.rb_by_size)
            CONTRACT.SORT_BY_LENGTH -> rGroupSort?.check(R.id.rb_by_length)
        }

        // Sort style: 1 = ascending, 2 = descending
        val configuredSortStyle = VionUtils.getSortStyle(context)
        when (configuredSortStyle) {
            CONTRACT.SORT_STYLE_ASCENDING -> rGroupSortStyle?.check(R.id.rb_by_ascending)
            CONTRACT.SORT_STYLE_DESCENDING -> rGroupSortStyle?.check(R.id.rb_by_descending)
        }


        // One listener serves both groups; the button ids differ across them, so checkedId alone
        // tells whether to store a sort field or a sort style.
        val listener: RadioGroup.OnCheckedChangeListener =
            RadioGroup.OnCheckedChangeListener { _, checkedId ->
                when (checkedId) {
                    R.id.rb_by_name -> VionUtils.storeSort(context, CONTRACT.SORT_BY_NAME)
                    R.id.rb_by_date -> VionUtils.storeSort(context, CONTRACT.SORT_BY_DATE)
                    R.id.rb_by_size -> VionUtils.storeSort(context, CONTRACT.SORT_BY_SIZE)
                    R.id.rb_by_length -> VionUtils.storeSort(context, CONTRACT.SORT_BY_LENGTH)

                    R.id.rb_by_ascending -> VionUtils.storeSortStyle(
                        context,
                        CONTRACT.SORT_STYLE_ASCENDING
                    )
                    R.id.rb_by_descending -> VionUtils.storeSortStyle(
                        context,
                        CONTRACT.SORT_STYLE_DESCENDING
                    )
                }
            }

        // Attached after the preselection above, so checking the stored buttons does not write the
        // same values back.
        rGroupSort?.setOnCheckedChangeListener(listener)
        rGroupSortStyle?.setOnCheckedChangeListener(listener)

        btnRefreshLists?.setOnClickListener {
            val resortIntent = Intent()
            resortIntent.action = CONTRACT.ACTION_RESORT
            context.sendBroadcast(resortIntent)
            dismiss()
        }

    }
}
