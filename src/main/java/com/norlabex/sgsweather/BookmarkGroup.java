/*
 * Pairs one bookmark row, shown as a list group, with the rows listed beneath it when expanded.
 */
package com.norlabex.sgsweather;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

public class BookmarkGroup {
	public ContentValues data;
	public final List<ContentValues> children = new ArrayList<ContentValues>();
	public BookmarkGroup(ContentValues bookmarkGroup) {
		data = bookmarkGroup;
	}

}
