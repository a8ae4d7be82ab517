/*
 * Robolectric tests drive the main screen's search box, the QR capture screen, the two WeChat
 * entry activities and the app's refresh broadcast receiver. Each test checks which activity gets
 * started, what toast is shown and whether the activity finishes, reading started intents through
 * the shared started helper. The ShopServer rule answers the HTTPS calls activities make while
 * they start. The scanner test feeds camera frames built by frame, which draws a QR code into the
 * luma plane of an NV21 buffer.
 */
package tv.raldalia.m;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.openapi.LocalWXAPI;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.sharesdk.wechat.utils.WechatHandlerActivity;
import tv.raldalia.m.activity.CaptureActivity;
import tv.raldalia.m.activity.MainActivity;
import tv.raldalia.m.activity.SearchActivity;
import tv.raldalia.m.activity.WebActivity;
import tv.raldalia.m.wxapi.Constants;
import tv.raldalia.m.wxapi.WXEntryActivity;
import tv.raldalia.m.wxapi.WXPayEntryActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14 (QR scan), 18 (WeChat pay result), 19 (WeChat message entry), 20 (WeChat registration). */
@RunWith(RobolectricTestRunner.class)
public class QrAndWeChatTest {

    @Rule
    public ShopServer shop = new ShopServer();

    @Test
    public void qrIconOpensScannerElsewhereSearch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View overlay = main.findViewById(R.id.welcome_view);
        // Idles the main looper until the welcome overlay is hidden, so the search box is touched
        // only after that.
        ShopServer.await(() -> overlay.getVisibility() == View.GONE);
        EditText box = (EditText) main.findViewById(R.id.actionbar_search_input);
        // Layout must have run: with a zero width, both touch positions below would land on the
        // same point.
        assertTrue(box.getWidth() > 0);
        // An ACTION_UP two pixels from the right edge is expected to open the scanner. The later
        // one two pixels from the left edge is expected to open search.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, box.getWidth() - 2, 5, 0));
        assertEquals(CaptureActivity.class.getName(), started(main).getComponent().getClassName());
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 2, 5, 0));
        assertEquals(SearchActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void scannerDecodesFramesAndReleasesCamera() throws Exception {
        ActivityController<CaptureActivity> c = Robolectric.buildActivity(CaptureActivity.class).setup();
        CaptureActivity capture = c.get();
        // Reads the activity's camera field by reflection so its shadow can push preview frames
        // straight into the preview callback the activity registered.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        ShadowCamera cam = shadowOf(camera);
        assertTrue(cam.isPreviewing());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Frames are sized to the preview size the activity configured, so the buffer length
        // matches what a preview callback would receive.
        Camera.Size size = camera.getParameters().getPreviewSize();

        // A plain-text payload is shown in the result view, the scanner stays open and nothing is
        // started.
        cam.invokePreviewCallback(frame("货号 123456", size));
        assertEquals("货号 123456", ((TextView) capture.findViewById(R.id.capture_result)).getText().toString());
        assertFalse(capture.isFinishing());
        assertNull(shadowOf(capture).getNextStartedActivity());

        String url = "https://m.shop.example/m/201805220011";
        // A URL payload instead starts WebActivity with the URL in its url extra and finishes the
        // scanner.
        cam.invokePreviewCallback(frame(url, size));
        Intent web = started(capture);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(url, web.getStringExtra("url"));
        assertTrue(capture.isFinishing());

        // Pausing the activity must release the camera.
        c.pause();
        assertTrue(cam.isReleased());
    }

    /**
     * Encodes text as a QR code filling the whole preview and lays it out as NV21: w*h luma bytes
     * followed by w*h/2 interleaved chroma bytes. For 640x480 that is 307200 + 153600 = 460800
     * bytes.
     */
    private static byte[] frame(String text, Camera.Size size) throws Exception {
        int w = size.width, h = size.height;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        byte[] nv21 = new byte[w * h * 3 / 2];
        // 128 is neutral chroma, so the image carries no colour; the luma part is overwritten
        // below.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Dark modules become luma 0 and light ones 255, for full contrast. BitMatrix.get
                // takes x then y while the buffer is row-major, hence y*w+x.
                nv21[y * w + x] = qr.get(x, y) ? 0 : (byte) 255;
            }
        }
        return nv21;
    }

    @Test
    public void wxPayResultOpensPageOrToastsAndCloses() {
        // Each pay error code maps to a result word appended to this return page: 0 success, -2
        // cancel, -1 fail.
        String page = "/mall/mp/touch/order/wxpayReturn.htm?from=app&result=";
        int[] codes = {0, -2, -1};
        String[] results = {"success", "cancel", "fail"};
        for (int i = 0; i < codes.length; i++) {
            Intent web = started(pay(ConstantsAPI.COMMAND_PAY_BY_WX, codes[i]));
            assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
            assertTrue(web.getStringExtra("wxPayResultUrl").endsWith(page + results[i]));
        }
        // Any other code, here -3, starts nothing and shows the error toast instead.
        assertNull(started(pay(ConstantsAPI.COMMAND_PAY_BY_WX, -3)));
        assertEquals("支付异常！", ShadowToast.getTextOfLatestToast());
        // Clearing toasts lets the next check prove that a non-pay command type shows no toast at
        // all.
        ShadowToast.reset();
        assertNull(started(pay(ConstantsAPI.COMMAND_PAY_BY_WX + 1, 0)));
        assertNull(ShadowToast.getLatestToast());

        // Launched with no extras, the activity still finishes and reports the fail page.
        Activity unpaid = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        assertTrue(unpaid.isFinishing());
        assertTrue(started(unpaid).getStringExtra("wxPayResultUrl").endsWith(page + "fail"));
    }

    /**
     * Builds WXPayEntryActivity with the command type and error code in the LocalWXAPI extras, and
     * requires it to finish during setup whatever the outcome.
     */
    private static Activity pay(int type, int code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class)
                .putExtra(LocalWXAPI.EXTRA_COMMAND_TYPE, type).putExtra(LocalWXAPI.EXTRA_ERR_CODE, code);
        Activity activity = Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void wxEntryBringsAppForwardAndShowsExtInfo() {
        // A REQ_GET request brings MainActivity forward.
        Intent launch = started(wx(WechatHandlerActivity.REQ_GET, null));
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // A show request without ext info toasts nothing; with ext info, that text is toasted
        // unchanged.
        wx(WechatHandlerActivity.REQ_SHOW, null);
        assertNull(ShadowToast.getLatestToast());
        wx(WechatHandlerActivity.REQ_SHOW, "商品 123456");
        assertEquals("商品 123456", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Adds the ext info extra only when it is given, so the null case tests an absent extra rather
     * than a null value.
     */
    private static Activity wx(String req, String extInfo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra(WechatHandlerActivity.EXTRA_REQ, req);
        if (extInfo != null) {
            intent.putExtra(WechatHandlerActivity.EXTRA_EXT_INFO, extInfo);
        }
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    @Test
    public void refreshBroadcastRegistersAppId() {
        // Clearing the static first means the assertion can pass only if the broadcast sets it
        // again.
        LocalWXAPI.registeredAppId = null;
        Application app = RuntimeEnvironment.getApplication();
        Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        assertTrue(shadowOf(app).hasReceiverForIntent(refresh));
        app.sendBroadcast(refresh);
        // Broadcasts are delivered through the main looper, so it is idled before the static is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Constants.APP_ID, LocalWXAPI.registeredAppId);
    }

    /**
     * Pops the next started intent, or returns null when there is none; each call consumes one
     * intent.
     */
    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
