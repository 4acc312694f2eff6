package com.larvalabs.svgandroid;

import android.content.res.Resources;

import com.caverock.androidsvg.SVGParseException;

/**
 * Stand-in for svg-android's SVGParser: parses an SVG raw resource with AndroidSVG and renders it
 * into a Picture of the document's own width and height.
 */
public class SVGParser {
	public static SVG getSVGFromResource(Resources resources, int resId)
	{
		try {
			com.caverock.androidsvg.SVG svg = com.caverock.androidsvg.SVG.getFromResource(resources, resId);
			return new SVG(svg.renderToPicture());
		} catch(SVGParseException e) {
			// Parse failures throw IllegalArgumentException here, not svg-android's own
			// SVGParseException.
			throw new IllegalArgumentException("Not an SVG resource: " + resId, e);
		}
	}
}
