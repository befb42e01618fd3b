/*
 * Gates entry to PrivateFolderActivity behind the stored passcode or, when enabled, a biometric
 * prompt. onCreate first sends the user to AddPasscodeActivity when no passcode is stored. It then
 * watches the passcode field so a correct code opens the folder without a button press. Last, it
 * decides whether to show the biometric prompt. The text watcher, the biometric success callback
 * and authenticate all end the same way: they start PrivateFolderActivity and finish this
 * activity, so going back does not return here.
 */
package com.brideto.app.privateFolder

import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText
import com.brideto.app.R
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.core.VionUtils
import java.util.concurrent.Executor

class PrivateAuthenticateActivity : MediaBaseActivity() {

    private var executor: Executor? = null
    private var biometricPrompt: BiometricPrompt? = null
    private var promptInfo: BiometricPrompt.PromptInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_private_authenticate)

        // A stored value of 0 is treated as no passcode yet, so this screen closes and the user
        // sets one first.
        if (VionUtils.getPasscode(this) == 0) {
            startActivity(Intent(this, AddPasscodeActivity::class.java))
            finish()
            return
        }

        findViewById<TextInputEditText>(R.id.edit_passcode).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // Runs after every edit. With stored passcode 1234, typing 1, 12 and 123 does nothing,
            // and 1234 opens the folder at once.
            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                if (TextUtils.isEmpty(findViewById<TextInputEditText>(R.id.edit_passcode).text)) {
                    return
                }

                val passcode = findViewById<TextInputEditText>(R.id.edit_passcode).text.toString().toInt()
                if (passcode == VionUtils.getPasscode(this@PrivateAuthenticateActivity)) {
                    startActivity(Intent(this@PrivateAuthenticateActivity, PrivateFolderActivity::class.java))
                    finish()
                }
            }
        })


        // The framework BiometricManager check is used only from Android Q; on older versions the
        // prompt is shown without it. Results other than the three listed, such as no enrolled
        // biometrics, show no prompt and leave the passcode field as the way in.
        if (VionUtils.getFingerPrintLogin(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val biometricManager = getSystemService(Context.BIOMETRIC_SERVICE) as BiometricManager
            when (biometricManager.canAuthenticate()) {
                BiometricManager.BIOMETRIC_SUCCESS -> {
                    if (VionUtils.getFingerPrintLogin(this)) {
                        promptBiometric()
                    }
                }
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                    Log.e("MY_APP_TAG", "No biometric features available on this device.")
                }
                BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                    Log.e("MY_APP_TAG", "Biometric features are currently unavailable.")
                }
            }
        } else if (VionUtils.getFingerPrintLogin(this)) {
            promptBiometric()
        }
    }

    /**
     * Builds and shows an androidx BiometricPrompt whose callback runs on the main executor. Only
     * success is handled, so after a cancel, the negative button or an error the user stays on the
     * passcode field. Any exception during setup is caught, with the same result.
     */
    private fun promptBiometric() {
        try {
            executor = ContextCompat.getMainExecutor(this)
            biometricPrompt = BiometricPrompt(this, executor!!, object : BiometricPrompt.AuthenticationCallback() {

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    startActivity(Intent(this@PrivateAuthenticateActivity, PrivateFolderActivity::class.java))
                    finish()
                }
            })

            // The builder requires negative button text when device credentials are not allowed;
            // here that text is the use_passcode string.
            promptInfo = getString(R.string.open_with_finger).let { title ->
                getString(R.string.use_passcode).let { negativeText ->
                    BiometricPrompt.PromptInfo.Builder().setTitle(title)
                            .setNegativeButtonText(negativeText).build()
                }
            }

            biometricPrompt?.authenticate(promptInfo!!)
        } catch (th: Throwable) {
        }
    }


    /**
     * Checks the code with the same parsing as the text watcher, but unlike the watcher it shows a
     * toast when the code does not match.
     */
    fun authenticate(view: View) {
        if (TextUtils.isEmpty(findViewById<TextInputEditText>(R.id.edit_passcode).text)) {
            return
        }

        val passcode = findViewById<TextInputEditText>(R.id.edit_passcode).text.toString().toInt()
        if (passcode == VionUtils.getPasscode(this)) {
            startActivity(Intent(this, PrivateFolderActivity::class.java))
            finish()
        } else {
            VionUtils.showToast(this, "Wrong passcode")
        }
    }
}
