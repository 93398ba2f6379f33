package com.torrovo.utils;

import android.content.Context;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class AssetsUtils {

	/**
	 * Parses an XML file from the app's assets; null when it is missing or not well formed.
	 */
	public static Document getXMLDocument(Context context, String path) {
		try {
			InputStream in = context.getAssets().open(path);
			try {
				// The factory is not namespace aware by default, so elements are found by their
				// qualified names.
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				// Closed even when parsing throws.
				in.close();
			}
		} catch (Exception e) {
			// The error is only printed; callers must check for null.
			e.printStackTrace();
		}
		return null;
	}
}
