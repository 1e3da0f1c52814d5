/*
 * Runs a QR scan from the live camera preview or from a picked album image and returns the decoded
 * text and a thumbnail to the caller. onCreate checks camera permission and wires the views and a
 * CameraManager that reports frames back here. Once the surface exists the camera opens, the
 * preview starts and one frame is requested. Each frame is cropped to the overlay's frame, decoded
 * by a DecodeTask with this activity as listener, and on failure the next frame is requested,
 * forming a loop. The decoding flag is shared between the surface and decode callbacks so that a
 * running decode is not doubled.
 */
package com.telralor.game.qrcode;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.PermissionChecker;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Toast;

import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.qrcode.camera.CameraManager;
import com.telralor.game.qrcode.camera.PreviewCallback;
import com.telralor.game.qrcode.camera.Size;
import com.telralor.game.qrcode.decode.CroppedImageSource;
import com.telralor.game.qrcode.decode.DecodeListener;
import com.telralor.game.qrcode.decode.DecodeTask;
import com.telralor.game.qrcode.decode.GrayscaleImageSource;
import com.telralor.game.qrcode.image.BitmapLoader;
import com.telralor.game.qrcode.decode.ImageSource;
import com.telralor.game.qrcode.view.CaptureView;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

/**
 * Scans a QR code from the camera preview or from an album image and returns the result.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener, CompoundButton.OnCheckedChangeListener, PreviewCallback, DecodeListener {

	public static final String EXTRA_RESULT = "result";
	public static final String EXTRA_BITMAP = "bitmap";

	private static final long VIBRATE_DURATION = 200;

	private static final int ALBUM_REQUEST_CODE = 0;

	private SurfaceView previewView;
	private CaptureView captureView;
	private CheckBox flashCheckBox;
	private ImageButton backButton;
	private Button albumButton;
	private CameraManager cameraManager;

	private Rect cropRect = null;
	private DecodeTask decodeTask;

	private boolean decoding = false;

	/**
	 * Below Android 6.0 permissions are granted at install, so the result is true there. On 6.0
	 * and later, apps targeting 6.0 or later use checkSelfPermission, while older targets go
	 * through PermissionChecker, which also covers runtime compatibility mode. If the package
	 * lookup fails, targetSdkVersion stays 0 and the PermissionChecker branch is taken.
	 */
	public boolean hasPermission(Context context, String permission) {
		boolean isPermmited = false;
		int targetSdkVersion = 0;
		try {
			final PackageInfo info = context.getPackageManager().getPackageInfo(
				context.getPackageName(), 0);
			targetSdkVersion = info.applicationInfo.targetSdkVersion;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			isPermmited = true;
		} else {
			//6.0++的系统同样后用权限管理协调机制
			if (targetSdkVersion >= Build.VERSION_CODES.M) {
				//真正的 Android 6.0+ 系统
				isPermmited = context.checkSelfPermission(permission)
					== PackageManager.PERMISSION_GRANTED;
			} else {
				//targetSdkVersion < 23 的设备上以兼容模式运行 6.0+
				isPermmited = PermissionChecker.checkSelfPermission(context, permission)
					== PermissionChecker.PERMISSION_GRANTED;
			}
		}
		return isPermmited;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without camera permission the activity shows a toast and finishes before any view or
		// cameraManager is set up, and no surface callback is registered.
		boolean isPermmited = hasPermission(CaptureActivity.this, Manifest.permission.CAMERA);
		if (isPermmited) {
			setContentView(R.layout.activity_capture);

			previewView = (SurfaceView) findViewById(R.id.sv_preview);
			captureView = (CaptureView) findViewById(R.id.cv_capture);

			flashCheckBox = (CheckBox) findViewById(R.id.cb_capture_flash);
			flashCheckBox.setOnCheckedChangeListener(this);
			// The checkbox stays disabled until surfaceCreated confirms that the opened camera has
			// a flash.
			flashCheckBox.setEnabled(false);

			backButton = (ImageButton) findViewById(R.id.btn_back);
			findViewById(R.id.btn_back_ll).setOnClickListener(this);
			backButton.setOnClickListener(this);

			albumButton = (Button) findViewById(R.id.btn_album);
			albumButton.setOnClickListener(this);

			// Hiding the album button below KitKat matches onActivityResult, which only loads a
			// bitmap on KitKat and later.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				albumButton.setVisibility(View.GONE);
			}

			previewView.getHolder().addCallback(this);

			cameraManager = new CameraManager(this);
			cameraManager.setPreviewCallback(this);
		} else {
			ToastUtil.show(CaptureActivity.this, "启用相机失败！可能是申请的相机权限未被允许!");
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		cameraManager.setSurfaceHolder(surfaceHolder);
		// If the camera cannot be opened, a toast is shown and the activity finishes.
		if (!cameraManager.openCamera()) {
			Toast toast = Toast.makeText(this, "启用相机失败！可能是申请的相机权限未被允许!", Toast.LENGTH_SHORT);
			toast.show();
			finish();
		} else {
			if (cameraManager.hasFlash()) {
				flashCheckBox.setEnabled(true);
			}
			cameraManager.startPreview();
			// request a preview frame unless a decode is already running
			if (!decoding) {
				cameraManager.requestPreviewFrame();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Teardown stops the preview, cancels any pending decode and clears the flag so that a
		// recreated surface requests a frame again. Only then is the camera closed.
		cameraManager.stopPreview();
		if (decodeTask != null) {
			decodeTask.cancelDecode();
		}
		decoding = false;
		cameraManager.closeCamera();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPreviewFrame(byte[] rawData, Size size) {
		// Any earlier task is cancelled so that only one decode runs at a time.
		if (decodeTask != null) {
			decodeTask.cancelDecode();
		}
		// The crop rect is computed on the first frame, once the overlay has a frame rect, and is
		// reused for every later frame.
		if (cropRect == null) {
			cropRect = cameraManager.calculateCropRect(captureView.getFrameRect());
		}
		ImageSource imageSource = new CroppedImageSource(rawData, size, cropRect);
		decodeTask = new DecodeTask(imageSource, this);
		decoding = true;
		decodeTask.execute();
	}

	@Override
	public void onDecodeSucceeded(Result result, ImageSource imageSource, Bitmap rgbBitmap) {
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(VIBRATE_DURATION);
		decoding = false;
		// The width and height are scaled independently to exactly 100x100. For example, 400x300
		// scales by 0.25 and 0.333, and 120x80 is stretched to 100x100, so the aspect ratio is not
		// kept. The source bitmap is recycled after the copy.
		if (rgbBitmap.getWidth() > 100 || rgbBitmap.getHeight() > 100) {
			Matrix matrix = new Matrix();
			matrix.postScale(100.0f/rgbBitmap.getWidth(), 100.0f/rgbBitmap.getHeight());
			Bitmap tmp = Bitmap.createBitmap(rgbBitmap, 0, 0, rgbBitmap.getWidth(), rgbBitmap.getHeight(),
				matrix, true);
			rgbBitmap.recycle();
			rgbBitmap = tmp;
		}
		// return the result to the caller
		Intent intent = new Intent();
		intent.putExtra(EXTRA_RESULT, result.getText());
		// The bitmap goes into the intent as a Parcelable extra, and the 100-pixel cap keeps that
		// extra small.
		intent.putExtra(EXTRA_BITMAP, rgbBitmap);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onDecodeFailed(ImageSource imageSource) {
		// Only album decodes use GrayscaleImageSource, so the toast appears only for album
		// failures, and camera frame failures retry silently. In both cases a new preview frame is
		// then requested.
		if (imageSource instanceof GrayscaleImageSource) {
			Toast.makeText(this, "扫描二维码失败", Toast.LENGTH_SHORT).show();
		}
		decoding = false;
		cameraManager.requestPreviewFrame();
	}

	@Override
	public void foundPossibleResultPoint(ResultPoint point) {
		// Candidate points found during decoding are drawn on the overlay.
		captureView.addPoint(point);
	}

	/**
	 * This method is called when the flash check box changes state.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			cameraManager.turnOnFlash();
		} else {
			cameraManager.turnOffFlash();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes without setResult, so the caller receives RESULT_CANCELED.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
			case R.id.btn_back_ll:
				finish();
				break;
			case R.id.btn_album:
				Intent albumIntent;
				// From KitKat on the document picker is used. The GET_CONTENT branch is otherwise
				// unreachable because the button is hidden below KitKat.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					albumIntent = new Intent(Intent.ACTION_GET_CONTENT);
				} else {
					albumIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				}
				albumIntent.addCategory(Intent.CATEGORY_OPENABLE);
				albumIntent.setType("image/*");
				albumIntent.putExtra("return-data", true);
				startActivityForResult(albumIntent, ALBUM_REQUEST_CODE);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or a null intent leaves the camera loop running unchanged.
		if (requestCode == ALBUM_REQUEST_CODE && resultCode == RESULT_OK) {
			if (data == null) {
				return;
			}
			Bitmap bitmap = null;
			// Below KitKat the bitmap stays null and nothing is decoded.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				bitmap = BitmapLoader.loadBitmap(BitmapLoader.getPath(this, data.getData()));
			}
			if (bitmap != null) {
				if (decodeTask != null) {
					decodeTask.cancelDecode();
				}

				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				// Pixels are read as one ARGB int each, row by row, with a stride of w. A 640x480
				// image therefore fills 307200 ints.
				int[] pixels = new int[w * h];
				bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

				ImageSource imageSource = new GrayscaleImageSource(pixels,
						new Size(w, h));
				decodeTask = new DecodeTask(imageSource, this);
				// The flag is set before execute so that a surfaceCreated during the decode does
				// not request another frame.
				decoding = true;
				decodeTask.execute();
			}
		}
	}
}
