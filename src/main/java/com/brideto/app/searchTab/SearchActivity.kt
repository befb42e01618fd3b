/*
 * Runs a search screen whose text field drives a two-tab pager. Every text change builds new
 * Videos and Audios SearchVideosFragment instances for the current query and sets a fresh adapter.
 * The tab layout is linked to the pager once in onCreate and picks up tabs from whichever adapter
 * is current.
 */
package com.brideto.app.searchTab

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.brideto.app.R
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.core.ViewPagerAdapter
import com.brideto.app.core.models.ModelViewPager
import com.brideto.app.tabMusic.setNoLimits

class SearchActivity : MediaBaseActivity() {

    /**
     * Flag 0 hides the keyboard however it was shown. With no focused view, a null token is
     * passed.
     */
    private fun hideKeyboard() {
        val imm =
            getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager
        // Use the window token of the currently focused view, if any
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
    }

    /**
     * Each call replaces the pager's adapter and both fragments, so a query of "ab" typed letter
     * by letter builds pages twice.
     */
    private fun searchNow(query: String) {
        val fragments = ArrayList<ModelViewPager>()
        fragments.add(
            ModelViewPager(
                " Videos ",
                SearchVideosFragment.newInstance(query, CONTRACT.GENERIC_TYPE_VIDEO)
            )
        )
        fragments.add(
            ModelViewPager(
                " Audios ",
                SearchVideosFragment.newInstance(query, CONTRACT.GENERIC_TYPE_AUDIO)
            )
        )
        val adapter = ViewPagerAdapter(supportFragmentManager, fragments)
        val viewPager = findViewById<ViewPager>(R.id.view_pager_search)
        viewPager.adapter = adapter

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        setNoLimits()

        /* Tabs */
        findViewById<TabLayout>(R.id.tab_layout_search).setupWithViewPager(findViewById<ViewPager>(R.id.view_pager_search))
        title = null

        findViewById<TabLayout>(R.id.tab_layout_search).backgroundTintList = null


        findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            onBackPressed()
        }

        findViewById<EditText>(R.id.et_search).requestFocus()

        findViewById<EditText>(R.id.et_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Runs after every edit, including deletions, so clearing the field searches with the
            // empty string.
            override fun afterTextChanged(s: Editable?) {
                s?.toString()?.let {
                    searchNow(it)
                }
            }

        })

    }

    /**
     * Returns true for every item without acting on it, so no menu selection, including home/up,
     * reaches default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return true
    }

}
