// Stand-in for SpaceNavigationView's SpaceOnClickListener: the taps SpaceNavigationView reports.
package com.luseen.spacenavigation

interface SpaceOnClickListener {
    fun onCentreButtonClick()
    fun onCentreButtonLongClick()
    fun onCentreButtonDoubleClick()
    fun onItemClick(itemIndex: Int, itemName: String?)
    fun onItemReselected(itemIndex: Int, itemName: String?)
    fun onItemLongClick(itemIndex: Int, itemName: String)
}
