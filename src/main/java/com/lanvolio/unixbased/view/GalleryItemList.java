/*
 * Abstract background task whose argument is a list of gallery pages; it starts with a null list.
 */
package com.lanvolio.unixbased.view;

import java.util.List;

import app.ui.ArgTask;

abstract class GalleryItemList extends ArgTask<List<GalleryView.GalleryPage>>
{
	protected GalleryItemList()
	{
		super((List<GalleryView.GalleryPage>) null);
	}
}
