package com.brideto.app.core.models

import androidx.fragment.app.Fragment

/**
 * One page of the music pager, with an optional title and a drawable icon.
 */
class ModelFrag(val title: String?, val icon: Int, val fragment: Fragment)
