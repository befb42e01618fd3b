/*
 * Lets the user change an existing passcode and toggle fingerprint login. The change button
 * requires all three fields. It then checks the old code against the stored one before checking
 * that new and confirm match, and either failure puts an error on that field and stores nothing.
 * On success the new passcode is stored and the fields are cleared while the screen stays open.
 */
package com.brideto.app.privateFolder

import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import com.brideto.app.R
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.core.VionUtils

class PrivateFolderSettings : MediaBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_private_folder_settings)

        findViewById<Button>(R.id.btn_change_passcode).setOnClickListener {
            if (!TextUtils.isEmpty(findViewById<EditText>(R.id.edit_old_passcode).text) &&
                !TextUtils.isEmpty(findViewById<EditText>(R.id.edit_new_passcode).text) &&
                !TextUtils.isEmpty(findViewById<EditText>(R.id.edit_confirm_passcode).text)) {

                val stored = VionUtils.getPasscode(this)

                // Parsed as Int like the stored value, so an old code typed with extra leading
                // zeros still matches.
                val oldPass = findViewById<EditText>(R.id.edit_old_passcode).text.toString().toInt()
                val passcode = findViewById<EditText>(R.id.edit_new_passcode).text.toString().toInt()
                val confirmPasscode = findViewById<EditText>(R.id.edit_confirm_passcode).text.toString().toInt()

                if (stored != oldPass) {
                    findViewById<EditText>(R.id.edit_old_passcode).error = getString(R.string.title_error)
                    return@setOnClickListener
                }

                if (passcode != confirmPasscode) {
                    findViewById<EditText>(R.id.edit_confirm_passcode).error = getString(R.string.title_error)
                    return@setOnClickListener
                }

                VionUtils.storePasscode(this, passcode)
                VionUtils.showToast(this, R.string.success)

                findViewById<EditText>(R.id.edit_old_passcode).text?.clear()
                findViewById<EditText>(R.id.edit_new_passcode).text?.clear()
                findViewById<EditText>(R.id.edit_confirm_passcode).text?.clear()
            } else {
                VionUtils.showToast(this, R.string.all_required)
            }
        }

        findViewById<Switch>(R.id.sw_fingerprint).setOnCheckedChangeListener { _, isChecked ->
            VionUtils.storeFingerPrintLogin(this, isChecked)
        }
        // Set after the listener is attached, so when the stored value differs from the layout's
        // initial state the listener fires and writes that same value back.
        findViewById<Switch>(R.id.sw_fingerprint).isChecked = VionUtils.getFingerPrintLogin(this)
    }
}
