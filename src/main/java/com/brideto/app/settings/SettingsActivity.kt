package com.brideto.app.settings

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.brideto.app.R
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.privateFolder.PrivateFolderSettings

/**
 * The bottom bar's settings tab: the player preferences, kept in the default SharedPreferences,
 * and the way to the themes and private folder settings screens.
 */
class SettingsActivity : MediaBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screens_settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        setTitle(R.string.screens_settings)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.container, SettingsFragment()).commit()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A theme change is passed on, so the screen that opened settings can recreate itself.
        if (requestCode == CONTRACT.THEME_CHANGE_REQUEST && resultCode == RESULT_OK) {
            setResult(RESULT_OK)
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.screens_preferences, rootKey)
            findPreference<Preference>("themes")?.setOnPreferenceClickListener {
                // Started from the activity, so ThemesActivity's result reaches onActivityResult.
                requireActivity().startActivityForResult(
                    Intent(requireActivity(), ThemesActivity::class.java),
                    CONTRACT.THEME_CHANGE_REQUEST
                )
                true
            }
            findPreference<Preference>("private_folder_settings")?.setOnPreferenceClickListener {
                startActivity(Intent(requireActivity(), PrivateFolderSettings::class.java))
                true
            }
        }
    }
}
