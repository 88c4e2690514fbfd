/*
 * Full-screen viewer for the images and videos kept under an "images" folder of the store that
 * PlaylistStore.getThumbnailCache returns. onCreate needs a non-negative selectedIndex extra and
 * loads the media files into the GalleryView. Subfolders come in descending name order and each
 * folder's files newest first, then the requested page opens. The GalleryView listener updates the
 * caption on page change and plays videos, either inline in playerLayer while the gallery is
 * paused or through an outside viewer when the page failed to load. A non-null videoView marks
 * inline playback, and stopPlayback, the back key, onPause and onResume use it to decide what to
 * pause or resume.
 */
package com.lanvolio.unixbased.scene.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.lanvolio.dvrsecuritysolutions2.R;
import com.lanvolio.unixbased.view.GalleryView;

import activity.BaseActivity;
import activity.CommonUtils;
import activity.StorageHelper;

import app.core.DeviceDatabase2;
import app.core.Localizer;
import app.core.PlaylistStore;
import app.ui.BitmapUtils;
import app.ui.DisplayGlobals;
import app.ui.DsConverter;
import app.ui.InputUtils;
import app.ui.LogConfig;
import app.ui.UiCompat;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class GalleryDetail extends BaseActivity {
	
	private GalleryView galleryView = null;
	
	private TextView filenameText = null;
	
	private ViewGroup playerLayer = null;
	/**
	 * Created fresh for each inline playback and set back to null by stopPlayback.
	 */
	private VideoView videoView = null;
	
	private StorageHelper mediaStore = null;
	
	private class GalleryViewListener extends GalleryView.GalleryListener {
		private GalleryViewListener() {
			super(GalleryDetail.this);
		}

		@Override
		public void onPlayClicked(GalleryView.GalleryPage item) {
			// A page that could not be loaded is handed to an outside viewer instead of the inline
			// player.
			if (item.isLoadFailed()) {
				openExternal(item.imagePath);
			} else {
				playVideo(item.imagePath);
			}
		}

		@Override
		public void onPageSelected(int index) {
			GalleryView.GalleryPage item = galleryView.getPage(index);
			if (null == item) return;
			
			// The last path segment is the file name: "images/a/b.jpg" gives "b.jpg".
			String[] parts = item.imagePath.split(File.separator);
			String filename = parts[parts.length - 1];
			String display = DsConverter.formatDateTime(false, item.timestamp, 47650);
			
			String process = buildDisplayName(filename, display);
			filenameText.setText(process);
		}
	}
	
	private class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			stopPlayback();
		}
	}
	
	private class PlaybackErrorListener implements MediaPlayer.OnErrorListener {		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning false reports the error as not handled, so the player's default error
			// handling also runs.
			stopPlayback();
			return false;
		}
	}
	
	private void onCloseClicked(View v) { finish(); }
	private void onShareClicked(View v) { shareCurrentPage(); }
	
	private void onDeleteClicked(View v) {
		// Pausing keeps the video from running behind the dialog; cancelling leaves it paused.
		if (videoView != null) {
			videoView.pause();
		}
		
		showDeleteDialog();
	}
	
	private void onDeleteConfirmed(DialogInterface dialog, int which) {
		// The inline player is torn down before the page and its file are removed.
		stopPlayback();
		
		GalleryView.GalleryPage item = galleryView.removeCurrentPage();
		
		if (item != null) {
			mediaStore.fileExists(item.imagePath);
			// The cached thumbnail is dropped by path, then the file itself is looked up and
			// deleted through UiCompat.deleteAndScan.
			DeviceDatabase2.removeThumbnail(item.imagePath);
			
			DocumentFile entry = mediaStore.findFile(item.imagePath);
			if (null != entry) {				
				UiCompat.deleteAndScan(getBaseContext(), entry);
			}
			
			// RESULT_OK is set only when a page was actually removed.
			setResult(Activity.RESULT_OK);
		}
		
		// Deleting the last page closes the viewer.
		if (galleryView.getTotalPageCount() < 1) {
			finish();
		}
		
		dialog.dismiss();
	}
	
	private static void onDeleteCancelled(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
	
	/**
	 * Consumes every touch on the player layer so gestures there do not reach the gallery beneath.
	 */
	public static class EmptyTouchListener implements View.OnTouchListener {	
		@SuppressLint("ClickableViewAccessibility")
		@Override public boolean onTouch(View v, MotionEvent event) {
			return true;
		}	
	}
	
	private static int compareByName(DocumentFile lfe, DocumentFile rfe) {
		String lhs = lfe.getName();
		String rhs = rfe.getName();
		
		// A null name makes the pair compare equal, so such folders keep no defined place in the
		// order.
		if (lhs == null || rhs == null) return 0;
		
		return (lhs.compareTo(rhs));
	}
	
	private static int compareByTime(DocumentFile lfe, DocumentFile rfe) {
		// Larger lastModified() values sort first. The result is taken from the sign because casting
		// a long difference to int can lose it: a diff of 4294967296 casts to 0.
		long diff = rfe.lastModified() - lfe.lastModified();

		if (diff < 0) return -1;
		if (diff > 0) return 1;
		return 0;
	}
	
	private void loadImages() {
		DocumentFile rootEntry = mediaStore.findFile("images");
		if ((null == rootEntry) || !rootEntry.exists()) {			
			return;
		}
		
		ArrayList<DocumentFile> subItems = new ArrayList<>();
		
		for (DocumentFile entry : rootEntry.listFiles()) {
			if (entry.isDirectory()) {
				subItems.add(entry);
			}
		}
		
		// Reversed lexicographic order puts "b" before "a" and "9" before "10", since names are
		// compared as text, not numbers.
		Collections.sort(subItems, Collections.reverseOrder(GalleryDetail::compareByName));
		
		for (DocumentFile entry : subItems) {
			addMediaItems(entry);
		}
	}
	
	private void addMediaItems(DocumentFile parentEntry) {
		// Page paths are built store-relative from the folder name, the same form findFile takes
		// back.
		String imagePath = "images/" + parentEntry.getName() + "/";
		ArrayList<DocumentFile> subItems = new ArrayList<>();
		
		for (DocumentFile entry : parentEntry.listFiles()) {
			if (!entry.isDirectory()) {
				String filename = entry.getName();
				if (filename == null || filename.isEmpty()) continue;
				
				String ext = BitmapUtils.getExtension(filename);
				
				if (CommonUtils.isImageExtension(ext) || CommonUtils.isVideoExtension(ext)) {
					subItems.add(entry);
				}
			}
		}
		
		// The newest-first sort runs only when there are at least two files.
		if (subItems.size() > 1) {
			Collections.sort(subItems, (lfe, rfe) -> compareByTime(lfe, rfe));
		}
		
		for (DocumentFile entry : subItems) {
			String filename = entry.getName();
			if (filename == null || filename.isEmpty()) continue;
			
			String ext = BitmapUtils.getExtension(filename);
			
			// Image is tested before video, so an extension accepted by both checks becomes an
			// image page.
			if (CommonUtils.isImageExtension(ext)) {
				GalleryView.GalleryPage item = galleryView.addPage();
				
				item.isVideo = false;
				item.imagePath = imagePath + filename;
				item.timestamp = entry.lastModified();
				
			} else if (CommonUtils.isVideoExtension(ext)) {
				GalleryView.GalleryPage item = galleryView.addPage();
				
				item.isVideo = true;
				item.imagePath = imagePath + filename;
				item.timestamp = entry.lastModified();
			}
		}
	}
	
	private String buildDisplayName(String filename, String pageName) {
		// Tries three file-name patterns in order and the first match wins; res[i] holds capture
		// group i+1. The channel text is kept as written, so "ch03_" followed by 14 digits gives
		// "CH03 " plus the reformatted time.
		String[] res = InputUtils.matchGroups("^\\[(.+)] ch([0-9]{1,2})_([0-9]{14}).+", filename, true);
		if (res != null) {
			long timestamp = DsConverter.parseDateTime(false, res[2], 47651);
			String chnn = "[" + res[0] + "] CH" + res[1];
			String time = DsConverter.formatDateTime(false, timestamp, 47650);
			
			return chnn + " " + time;
		}
		
		// Names starting with "Live_" or "Search_" carry the time as 19 digits and underscores;
		// the prefix word is dropped from the caption.
		res = InputUtils.matchGroups("^(Live|Search)_([0-9]{1,2})Ch_([0-9_]{19}).+", filename, true);
		if (res != null) {
			long timestamp = DsConverter.parseDateTime(false, res[2], 47650);
			String chnn = "CH" + res[1];
			String time = DsConverter.formatDateTime(false, timestamp, 47650);
			
			return chnn + " " + time;
		}
		
		res = InputUtils.matchGroups("^ch([0-9]{1,2})_([0-9]{14}).+", filename, true);
		if (res != null) {
			long timestamp = DsConverter.parseDateTime(false, res[1], 47651);
			String chnn = "CH" + res[0];
			String time = DsConverter.formatDateTime(false, timestamp, 47650);
			
			return chnn + " " + time;
		}
		
		// default: page name
		return pageName;
	}
	
	private void playVideo(String videoPath) {
		// The gallery stays paused while the video overlay is shown; stopPlayback resumes it.
		galleryView.onPause();
		
		DocumentFile entry = mediaStore.findFile(videoPath);
		if ((null == entry) || !entry.exists()) {		
			return;
		}
		
		MediaController controller = new MediaController(this);
		
		videoView = new VideoView(getBaseContext());
		videoView.setMediaController(controller);
		
		videoView.setOnCompletionListener(new PlaybackCompletionListener());
		videoView.setOnErrorListener(new PlaybackErrorListener());
		
		videoView.setVideoURI(entry.getUri());
		videoView.start();
		
		// The controller is anchored to the new video view so its controls attach to that view.
		controller.setAnchorView(videoView);
		
		// Full width, natural height and centered in the player layer.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		
		playerLayer.addView(videoView, layoutParams);
		playerLayer.setVisibility(View.VISIBLE);
	}
	
	private void openExternal(String videoPath) {		
		// The path is store-relative ("images/..."), so it is resolved through the store like
		// the other pages; file: URIs go through the FileProvider as in shareCurrentPage.
		DocumentFile entry = mediaStore.findFile(videoPath);
		if (null == entry) return;
		Uri uri = entry.getUri();
		if (uri.toString().startsWith("file")) {
			uri = FileProvider.getUriForFile(getBaseContext(), (getPackageName() + ".provider"), StorageHelper.getFileFromPath(uri.toString()));
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "video/*");
		// The read grant lets the receiving app open the content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		startActivity(intent);
	}
	
	private void showDeleteDialog() {
		GalleryView.GalleryPage item = galleryView.getCurrentPage();
		if (null == item) return;
		
		String message = (item.isVideo ? Localizer.translate("l10n_delete_video") : Localizer.translate("l10n_delete_image"));
		
		new AlertDialog.Builder(this)
				.setTitle(    Localizer.translate("l10n_info"))
				.setMessage(   message)
				.setPositiveButton(Localizer.translate("l10n_delete"), (dialog, which) -> onDeleteConfirmed(dialog, which) )
				.setNegativeButton(Localizer.translate("l10n_cancel"), (dialog, which) -> onDeleteCancelled(dialog, which) )
				.setCancelable(true)
			.show();
	}
	
	private void shareCurrentPage() {
		GalleryView.GalleryPage item = galleryView.getCurrentPage();
		if (null == item) return;
		
		DocumentFile entry = mediaStore.findFile(item.imagePath);
		if (null == entry) return;
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		
		// The MIME type comes from the document entry so chooser targets can filter by it.
		intent.setType(entry.getType());
		
		Uri source = entry.getUri();
		Uri dest = source;
		
		// file: URIs are converted to content URIs through the FileProvider authority
		// "<package>.provider" before leaving the app.
		if (source.toString().startsWith("file")) {
			File file = StorageHelper.getFileFromPath(source.toString());
			if (null == file) {
				DisplayGlobals.showToast(getBaseContext(), Localizer.translate("l10n_error"), Toast.LENGTH_SHORT);
				Log.e("3R_Gallery", "Failed to get export media file");
				return;
			}
			
			dest = FileProvider.getUriForFile(getBaseContext(), (getPackageName() + ".provider"), file);
		}
		
		intent.putExtra(Intent.EXTRA_STREAM, dest);
		startActivity(Intent.createChooser(intent, Localizer.translate("l10n_share_title")));
	}
	
	/**
	 * It may run with no video active; it always hides the player layer and resumes the gallery.
	 */
	private void stopPlayback() {
		if (videoView != null) {
			videoView.stopPlayback();
			videoView = null;
			
			playerLayer.removeAllViews();
		}
		
		playerLayer.setVisibility(View.GONE);
		galleryView.onResume();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_gallery);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
		
		UiCompat.setStatusBarColorRes(this, R.color.indicator_color_light);
		
		Intent intent = getIntent();
		int index = intent.getIntExtra("selectedIndex", -1);
		
		// A missing extra reads as -1 and closes the screen before the store is touched.
		if (index < 0) {
			if (LogConfig.verbose) {
				Log.w("3R_Gallery", "Invalid index");
			}
			
			finish();
			return;
		}
		
		mediaStore = PlaylistStore.getThumbnailCache(getBaseContext());
		
		((TextView) findViewById(R.id.title_text)).setText(Localizer.translate("l10n_contents_title_gallery"));
		((ImageButton) findViewById(R.id.close_btn)).setOnClickListener((v) -> onCloseClicked(v));
		((ImageButton) findViewById(R.id.share_btn)).setOnClickListener((v) -> onShareClicked(v));
		((ImageButton) findViewById(R.id.delete_btn)).setOnClickListener((v) -> onDeleteClicked(v));
		
		filenameText  = (TextView) findViewById(R.id.filename_text);
		
		playerLayer = (ViewGroup) findViewById(R.id.video_player_layer);
		playerLayer.setOnTouchListener(new EmptyTouchListener());
		
		galleryView = (GalleryView) findViewById(R.id.renderview);
		galleryView.setOnGalleryViewListener(new GalleryViewListener());
		
		// Pages are loaded before setPageIndex so the index refers to the loaded list.
		loadImages();
		
		galleryView.setPageIndex(index, true);
	}
	
	@Override
	public void closeActivity() {
		finish();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back during inline playback only stops the video; otherwise the default handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (videoView != null)) {
			stopPlayback();
			return true;
			
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		galleryView.onPause();
		
		if (videoView != null) {
			videoView.pause();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// During inline playback the gallery stays paused until stopPlayback resumes it.
		if (videoView == null) {
			galleryView.onResume();
		}
	}
}
