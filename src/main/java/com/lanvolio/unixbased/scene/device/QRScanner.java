/*
 * Scans QR codes from the camera preview and turns the first one that DeviceCodec.parseQrCode
 * accepts into a stored connection. onCreate binds the preview and result views before
 * startScanner, which needs both. The camera only starts once the preview surface exists and stops
 * when it goes away. Detections reach BarcodeResultCallback, which on success stores the config,
 * returns RESULT_OK and finishes. When codes were seen but none parsed, it posts a message that
 * onMainMessage turns into an error text.
 */
package com.lanvolio.unixbased.scene.device;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.lanvolio.dvrsecuritysolutions2.R;

import activity.BaseActivity;
import activity.DeviceCodec;

import app.connection.ConnectionConfig;
import app.core.Localizer;
import app.core.PlaylistStore;
import app.ui.UiCompat;

public class QRScanner extends BaseActivity {
	
	private BarcodeDetector barcodeDetector = null;
	private CameraSource cameraSource = null;
	
	private SurfaceView previewView = null;
	private TextView resultText = null;
	
	private void startScanner() {
		Resources res = getResources();
		int width = res.getDisplayMetrics().widthPixels;
		int height = res.getDisplayMetrics().heightPixels;
		 resultText.setText(Localizer.translate("l10n_qr_not_found"));
		 
		// 256: QR code format
		barcodeDetector = (new BarcodeDetector.Builder(this)).setBarcodeFormats(256).build();
		barcodeDetector.setProcessor(new BarcodeResultCallback());
		
		// The requested preview size is the full display in pixels; the camera is not opened here,
		// only when surfaceCreated calls start.
		cameraSource = (new CameraSource.Builder(this, barcodeDetector)).setAutoFocusEnabled(true).setFacing(0).setRequestedPreviewSize(width, height).build();
		previewView.getHolder().addCallback(new CameraSurfaceCallback());	
	}
	
	private void closeScreen(View v) {
		finish();
	}
	
	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_qr_scanner);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		UiCompat.setStatusBarColorRes(this, R.color.indicator_color_light);
		
		((TextView) findViewById(R.id.title_text)).setText(Localizer.translate("l10n_add_device_qr"));
		((ImageButton) findViewById(R.id.close_btn)).setOnClickListener((v) -> closeScreen(v));
		
		previewView = (SurfaceView) findViewById(R.id.camera_preview);
		resultText = (TextView) findViewById(R.id.result_text);
		
		initHandlers(false);
		startScanner();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// cameraSource is assigned after barcodeDetector in startScanner, so a non-null camera
		// source means the detector is non-null too.
		if (cameraSource != null) {
			cameraSource.release();
			barcodeDetector.release();
		}
	}
	
	@Override
	protected void onMainMessage(Message msg) {
		// 25104 is the code BarcodeResultCallback sends when every detected value failed to parse.
		if (msg.what == 25104) {
			resultText.setText(Localizer.translate("l10n_invalid_qr_code"));
		}
	}
	
	private class BarcodeResultCallback implements Detector.Processor<Barcode> {

		@Override
		public void release() {	}

		@Override
		public void receiveDetections(Detector.Detections<Barcode> detections) {
			SparseArray<Barcode> codes = detections.getDetectedItems();
			int size = codes.size();
			// Frames with no barcode return without a message, so the invalid-code text only
			// appears after an unparseable code was actually seen.
			if (size < 1) return;
			
			for (int i = 0; i < size; ++i) {
				String data = codes.valueAt(i).rawValue;
				final ConnectionConfig cc = DeviceCodec.parseQrCode(data);
				
				if (null != cc) {
					// The device UUID is cleared before the config is stored through
					// PlaylistStore.setLast, and returning below ignores any later codes in the
					// same frame.
					cc.deviceUuid = null;
					PlaylistStore.setLast(cc);
					
					QRScanner.this.setResult(RESULT_OK);
					QRScanner.this.finish();
					return;
				}
			}
			
			// The text change goes through mainHandler instead of touching resultText from this
			// callback.
			QRScanner.this.mainHandler.sendEmptyMessage(25104);
		}
		
	}
	
	private class CameraSurfaceCallback implements SurfaceHolder.Callback {
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				// A SecurityException is only printed, leaving the preview empty with no message;
				// other failures show a toast.
				cameraSource.start(previewView.getHolder());
				
			} catch (SecurityException ex) {
				ex.printStackTrace();
				
			} catch (Exception ex) {
				Toast.makeText(QRScanner.this.getBaseContext(), "ERROR: "+ex.getMessage(), Toast.LENGTH_SHORT).show();
				previewView = (SurfaceView) findViewById(R.id.camera_preview);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// This pairs with start in surfaceCreated; the camera source and detector are released
			// only in onDestroy.
			cameraSource.stop();
		}
	}
}
