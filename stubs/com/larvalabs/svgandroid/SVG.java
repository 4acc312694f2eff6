package com.larvalabs.svgandroid;

import android.graphics.Picture;

/**
 * Stand-in for svg-android's SVG, which the registry does not serve in the form the app calls:
 * holds the Picture that SVGParser rendered.
 */
public class SVG {
	private final Picture picture;

	SVG(Picture picture)
	{
		this.picture = picture;
	}

	public Picture getPicture()
	{
		return picture;
	}
}
