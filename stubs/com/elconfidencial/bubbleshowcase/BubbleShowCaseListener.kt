// Replacement for a package that isn't served (com.elconfidencial.bubbleshowcase:bubbleshowcase):
// what a BubbleShowCase tells about the touches on it.
package com.elconfidencial.bubbleshowcase

interface BubbleShowCaseListener {
    fun onTargetClick(bubbleShowCase: BubbleShowCase)
    fun onCloseActionImageClick(bubbleShowCase: BubbleShowCase)
    fun onBackgroundDimClick(bubbleShowCase: BubbleShowCase)
    fun onBubbleClick(bubbleShowCase: BubbleShowCase)
}
