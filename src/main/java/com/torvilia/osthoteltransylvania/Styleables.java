package com.torvilia.osthoteltransylvania;

/**
 * The attribute arrays that custom views read. AspectRatioImageView's indices follow aapt's order
 * by name: 0 dimensionsToAdjust, 1 heightRatio, 2 relatedViewId, 3 widthRatio.
 */
final class Styleables {
	
	static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	
	private Styleables() {
	}

}
