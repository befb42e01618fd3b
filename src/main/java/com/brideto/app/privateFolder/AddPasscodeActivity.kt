/*
 * Lets the user set a first passcode. The click handler reads the new and confirm fields, stores
 * the passcode through VionUtils only when both are filled and equal, then closes the screen. The
 * fingerprint switch writes its state to VionUtils each time it is toggled.
 */
package com.brideto.app.privateFolder

import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.Switch
import com.google.android.material.textfield.TextInputEditText
import com.brideto.app.R
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.core.VionUtils

class AddPasscodeActivity : MediaBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_passcode)

        findViewById<Button>(R.id.btn_change_passcode).setOnClickListener {
            if (!TextUtils.isEmpty(findViewById<TextInputEditText>(R.id.edit_new_passcode).text) &&
                !TextUtils.isEmpty(findViewById<TextInputEditText>(R.id.edit_confirm_passcode).text)) {

                // Both values are parsed to Int, so "0042" and "42" count as the same passcode.
                val passcode = findViewById<TextInputEditText>(R.id.edit_new_passcode).text.toString().toInt()
                val confirmPasscode = findViewById<TextInputEditText>(R.id.edit_confirm_passcode).text.toString().toInt()

                // On a mismatch the error goes on the confirm field, nothing is stored and the
                // screen stays open.
                if (passcode != confirmPasscode) {
                    findViewById<TextInputEditText>(R.id.edit_confirm_passcode).error = getString(R.string.title_error)
                    return@setOnClickListener
                }

                VionUtils.storePasscode(this, passcode)
                VionUtils.showToast(this, R.string.success)
                finish()
            } else {
                VionUtils.showToast(this, R.string.all_required)
            }
        }

        findViewById<Switch>(R.id.sw_fingerprint).setOnCheckedChangeListener { _, isChecked ->
            VionUtils.storeFingerPrintLogin(this, isChecked)
        }
    }
}
