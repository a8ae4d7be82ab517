/*
 * Scans QR codes from the back camera's live preview. The camera is opened in onResume and
 * released in onPause. The surface callbacks track whether the preview surface exists through
 * hasSurface, and whichever of the two arrives last attaches the surface to the camera. Each
 * preview frame goes to onPreviewFrame, which decodes its luminance plane with ZXing. A web
 * address is handed to WebActivity and this screen ends; any other text is shown in the result
 * view while scanning continues.
 */
package tv.raldalia.m.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import tv.raldalia.m.R;

/**
 * 二维码扫描：相机预览帧交给ZXing解码，网址在WebActivity中打开，其他文字直接显示
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Non-null only between a successful open in onResume and the release in onPause; null while
     * paused or when opening failed.
     */
    private Camera camera;
    private SurfaceHolder holder;
    /**
     * True from surfaceCreated until surfaceDestroyed, so onResume attaches the preview display
     * only when the surface already exists.
     */
    private boolean hasSurface = false;
    private TextView resultView;
    /**
     * One reader is shared by every frame and reset after each decode attempt.
     */
    private QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        SurfaceView preview = (SurfaceView) findViewById(R.id.capture_preview);
        holder = preview.getHolder();
        //回调一直保留，以便准确知道预览Surface是否存在
        holder.addCallback(this);
        resultView = (TextView) findViewById(R.id.capture_result);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // Camera.open throws a RuntimeException when the camera is busy or unavailable; that case
        // falls through to the null check below.
        try {
            camera = Camera.open(); //后置摄像头
        } catch (RuntimeException e) {
            e.printStackTrace();
            camera = null;
        }
        if (camera == null) {
            resultView.setText("无法打开相机");
            return;
        }
        camera.setDisplayOrientation(getDisplayOrientation());
        camera.setPreviewCallback(this);
        // When the surface does not exist yet, surfaceCreated attaches it later because camera is
        // non-null by then.
        if (hasSurface) {
            setPreviewDisplay();
        }
        camera.startPreview();
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // Clearing the callback before stopping and releasing keeps frames from arriving for a
            // camera that is being released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        MobclickAgent.onPause(this);
        super.onPause();
    }

    //后置摄像头(传感器方向90°)在当前屏幕方向下的预览旋转角度
    private int getDisplayOrientation() {
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // The result turns the display rotation into a preview rotation for a 90° sensor: rotation
        // 0 gives 90, ROTATION_90 gives (90-90+360)%360 = 0, and ROTATION_270 gives
        // (90-270+360)%360 = 180.
        return (90 - degrees + 360) % 360;
    }

    private void setPreviewDisplay() {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        hasSurface = true;
        if (camera != null) {
            setPreviewDisplay();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        //预览尺寸由相机决定，尺寸变化无需处理
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        hasSurface = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The frame size is read from the camera's current preview parameters, since the callback
        // passes only the bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        // PlanarYUVLuminanceSource reads the first width*height bytes as the luminance plane, so a
        // 640x480 preview needs at least 307200 bytes; a shorter buffer is skipped.
        if (data == null || data.length < width * height) {
            return;
        }

        Result result;
        try {
            // The crop rectangle is the whole frame, and false means the image is not mirrored
            // horizontally.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                    data, width, height, 0, 0, width, height, false);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            result = reader.decode(bitmap);
        } catch (ReaderException e) {
            //本帧未识别到二维码，继续扫描
            return;
        } finally {
            // The reader is reset in finally, so it is reset both after a successful decode and
            // after a ReaderException.
            reader.reset();
        }

        String text = result.getText();
        if (text == null) {
            return;
        }
        if (text.startsWith("http://") || text.startsWith("https://")) {
            //停止接收预览帧，避免重复打开
            camera.setPreviewCallback(null);
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("url", text);
            startActivity(intent);
            // Finishing also triggers onPause, which releases the camera.
            finish();
        } else {
            resultView.setText(text);
        }
    }
}
