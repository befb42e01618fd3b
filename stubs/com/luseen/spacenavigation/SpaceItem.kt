// Stand-in for SpaceNavigationView's SpaceItem: a bar item's name and icon.
package com.luseen.spacenavigation

import androidx.annotation.DrawableRes

class SpaceItem(val name: String, @DrawableRes val icon: Int)
