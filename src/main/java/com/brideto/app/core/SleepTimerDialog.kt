/*
 * Shows a sleep timer dialog where minutes and seconds are typed or nudged with plus and minus
 * buttons, then either schedules SleepTimer with the total in milliseconds or cancels it. The
 * scheduled time shown comes from SleepTimer.willRunOn, read once when the view is built.
 */
package com.brideto.app.core

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.brideto.app.R
import java.text.SimpleDateFormat

class SleepTimerDialog : DialogFragment() {

    lateinit var edMinutes: EditText
    lateinit var edSeconds: EditText
    lateinit var tvSleepingTime: TextView

    lateinit var btnCancel: View
    lateinit var btnSet: View
    lateinit var btnIncrease: View
    lateinit var btnDecrease: View


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_sleep_timer, container, false)
        edSeconds = view.findViewById(R.id.ed_seconds)
        edMinutes = view.findViewById(R.id.ed_minutes)
        tvSleepingTime = view.findViewById(R.id.tv_sleeping_time)

        btnCancel = view.findViewById(R.id.btn_cancel_timer)
        btnSet = view.findViewById(R.id.btn_set_timer)
        btnIncrease = view.findViewById(R.id.btn_increase_time)
        btnDecrease = view.findViewById(R.id.btn_decrease_time)

        btnSet.setOnClickListener {
            var min = 0L
            var sec = 0L
            // An empty field counts as zero, so entering only seconds or only minutes still works.
            if (!TextUtils.isEmpty(edMinutes.text)) {
                min = edMinutes.text.toString().toLong()
            }

            if (!TextUtils.isEmpty(edSeconds.text)) {
                sec = edSeconds.text.toString().toLong()
            }

            // Seconds above 59 are not carried into minutes but still add up: 1 minute and 75
            // seconds gives 60000 + 75000 = 135000 ms.
            val duration = min * 60 * 1000 + sec * 1000
            // Anything under 10 seconds, including both fields empty, shows a toast and leaves the
            // dialog open without scheduling.
            if (duration < 10 * 1000) {
                VionUtils.showToast(context, R.string.atleast)
                return@setOnClickListener
            }
            SleepTimer.scheduleNow(requireContext().applicationContext, duration)

            VionUtils.showToast(context, R.string.timer_set)
            dismiss()
        }

        btnIncrease.setOnClickListener {
            // The seconds field changes only while it holds focus; in every other case, including
            // when neither field is focused, the minutes field is the one incremented.
            if (edSeconds.hasFocus()) {
                var sec = 0L
                if (!TextUtils.isEmpty(edSeconds.text)) {
                    sec = edSeconds.text.toString().toLong()
                }
                val write = sec + 1
                edSeconds.setText(write.toString())
            } else {
                var minutes = 0L
                if (!TextUtils.isEmpty(edMinutes.text)) {
                    minutes = edMinutes.text.toString().toLong()
                }
                val write = minutes + 1
                edMinutes.setText(write.toString())
            }
        }

        btnDecrease.setOnClickListener {
            if (edSeconds.hasFocus()) {
                var sec = 0L
                if (!TextUtils.isEmpty(edSeconds.text)) {
                    sec = edSeconds.text.toString().toLong()
                }
                val write = sec - 1
                // Clamped so repeated presses stop at 0 instead of going negative.
                edSeconds.setText(write.coerceAtLeast(0L).toString())
            } else {
                var minutes = 0L
                if (!TextUtils.isEmpty(edMinutes.text)) {
                    minutes = edMinutes.text.toString().toLong()
                }
                val write = minutes - 1
                edMinutes.setText(write.coerceAtLeast(0L).toString())
            }
        }

        btnCancel.setOnClickListener {
            // Called unconditionally, then the dialog confirms with a toast and closes.
            SleepTimer.cancel()
            VionUtils.showToast(context, R.string.timer_cancelled)
            dismiss()
        }
        setViews()
        return view
    }


    private fun setViews() {
        // A willRunOn of -1 means no pending timer and leaves the label blank; otherwise the value
        // is formatted as epoch milliseconds on a 12-hour clock with an AM/PM marker. The label is
        // set only here, so it does not update while the dialog stays open.
        if (SleepTimer.willRunOn == -1L) {
            tvSleepingTime.text = ""
        } else {
            val willRunOn = SleepTimer.willRunOn
            val value = SimpleDateFormat("hh:mm:ss a").format(willRunOn)
            tvSleepingTime.text = "Will sleep at\n" + value
        }

    }
}
