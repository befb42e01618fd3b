/*
 * Screen that lists the selectable themes and saves the user's choice. onCreate builds five
 * ModelTheme entries, marks as selected each one whose id equals the stored theme, and hands the
 * list to ThemesAdapter with this activity as the selection listener. When the adapter reports a
 * pick, onThemeSelected stores a changed theme, sets RESULT_OK so the caller can react, and offers
 * a restart.
 */
package com.brideto.app.settings

import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.ExitActivity
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.core.VionUtils

class ThemesActivity : MediaBaseActivity(), ThemeSelectedListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_themes)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // list of themes
        val list = ArrayList<ModelTheme>(5)
        // Read once; each entry below compares its own id to this value to decide its initial
        // selected flag.
        val currentTheme = VionUtils.getTheme(this)
        list.add(
            ModelTheme(
                "Follow System", R.drawable.day_night,
                CONTRACT.THEME_SYSTEM, CONTRACT.THEME_SYSTEM == currentTheme, Color.GREEN
            )
        )
        list.add(
            ModelTheme(
                "Magenta", R.drawable.theme_magenta,
                CONTRACT.THEME_MAGENTA, CONTRACT.THEME_MAGENTA == currentTheme, Color.WHITE
            )
        )
        list.add(
            ModelTheme(
                "Dark", R.drawable.theme_green,
                CONTRACT.THEME_GREEN, CONTRACT.THEME_GREEN == currentTheme, Color.WHITE
            )
        )
        list.add(
            ModelTheme(
                "Purple", R.drawable.theme_purple,
                CONTRACT.THEME_PURPLE, CONTRACT.THEME_PURPLE == currentTheme, Color.WHITE
            )
        )
        list.add(
            ModelTheme(
                "Sea", R.drawable.theme_sea,
                CONTRACT.THEME_SEA, CONTRACT.THEME_SEA == currentTheme, Color.WHITE
            )
        )
        findViewById<RecyclerView>(R.id.recycler_view).adapter = ThemesAdapter(list, this)
    }

    /**
     * The up arrow just finishes, so the caller receives whatever result was set during selection.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onThemeSelected(theme: Int) {
        // Picking the already stored theme stores nothing, leaves the result unset and shows no
        // dialog.
        if (VionUtils.getTheme(this) == theme) return // no change
        // restart if needed
        VionUtils.storeTheme(this, theme)
        // The result is set before the dialog appears, so the caller still sees a change if the
        // user dismisses it.
        setResult(RESULT_OK)
        // Pressing Restart closes every activity in this task with finishAffinity and then calls
        // ExitActivity.exit.
        VionUtils.displayHintDialog(
            this,
            "Restart needed",
            "For the theme to take effect throughout the whole app, You may need to restart the app. If you do not, the theme will be partially applied now, and fully applied the next time you launch MP Player.",
            "Restart",
            { _, _ ->
                finishAffinity()
                ExitActivity.exit(this)
            })
    }
}
