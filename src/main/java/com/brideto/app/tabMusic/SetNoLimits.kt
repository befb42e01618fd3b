package com.brideto.app.tabMusic

import android.app.Activity

/**
 * Same as [Activity.setNoLimits], for callers that pass the activity.
 */
fun setNoLimits(activity: Activity) = activity.setNoLimits()
