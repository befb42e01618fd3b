/*
 * Hands the pager the fragment held in each ModelFrag; FragmentPagerAdapter keeps created pages in
 * the manager.
 */
package com.brideto.app.core

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.brideto.app.core.models.ModelFrag

/**
 * The music pages, in list order.
 */
class MusicViewPagerAdapter(fm: FragmentManager, private val list: ArrayList<ModelFrag>) :
    FragmentPagerAdapter(fm) {

    /**
     * Returns the list's own instance, so a position always gets the same fragment object.
     */
    override fun getItem(position: Int): Fragment = list[position].fragment

    override fun getCount(): Int = list.size
}
