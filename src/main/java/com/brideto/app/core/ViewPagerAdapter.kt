package com.brideto.app.core

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.brideto.app.core.models.ModelViewPager

/**
 * Tabbed pages with their titles. Pages are removed, not kept, when an adapter is replaced, so a
 * new adapter shows its own fragments.
 */
class ViewPagerAdapter(fm: FragmentManager, private val list: ArrayList<ModelViewPager>) :
    FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment = list[position].fragment

    override fun getCount(): Int = list.size

    override fun getPageTitle(position: Int): CharSequence = list[position].title
}
