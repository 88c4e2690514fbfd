package com.lanvolio.unixbased.view;

import java.util.List;

import app.ui.ArgTask;

/**
 * Task over a list of gallery pages, built with a null argument.
 */
class GalleryItemList extends ArgTask<List<GalleryView.GalleryPage>>
{
	protected GalleryItemList()
	{
		super(null);
	}
}
