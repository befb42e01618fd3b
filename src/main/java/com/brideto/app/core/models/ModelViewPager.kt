package com.brideto.app.core.models

import androidx.fragment.app.Fragment

/**
 * One page of a tabbed pager: the tab title and its fragment.
 */
class ModelViewPager(val title: String, val fragment: Fragment)
