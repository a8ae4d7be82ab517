/*
 * Shows the shake page in a WebView and turns strong accelerometer movement into a vibration, a
 * sound and a reload in random mode. Links under the shake URL prefix stay in this WebView. Any
 * other link is stored in the result intent as "newUrl", and the activity finishes with
 * "verifyUrlResult" set to -1, which hands the link back to the caller. The back button instead
 * returns TabValue.WEB_ACTIVITY. The sensor listener is registered in onResume and removed in
 * onPause, so shakes count only while the screen is in front.
 */
package tv.raldalia.m.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.umeng.analytics.MobclickAgent;

import tv.raldalia.m.R;
import tv.raldalia.m.appContext.AppContext;
import tv.raldalia.m.bean.TabValue;
import tv.raldalia.m.bean.UrlValue;
import tv.raldalia.m.util.JavaScriptInterface;

public class ShakeActivity extends Activity implements SensorEventListener {

    private AppContext myApp;

    private ProgressBar loadingProgress;
    private WebView mainWebView;
    private String url;
    /**
     * One result intent is shared by every exit path, so extras added earlier, such as "newUrl",
     * stay on it.
     */
    private Intent resultData = new Intent();

    private SensorManager sensorManager = null;
    private Vibrator vibrator = null;
    /**
     * Readings up to 100 ms after this time are ignored. It is set to now on resume and pushed one
     * second ahead after each shake.
     */
    private long lastUpdate;
    private MediaPlayer player;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_shake);

        myApp = (AppContext) getApplicationContext();

        // Base page URL. A shake reloads it with "&mode=random" appended.
        url = UrlValue.SHAKE + "?type=a";

        mainWebView = (WebView) findViewById(R.id.webview_shake);
        loadingProgress = (ProgressBar) findViewById(R.id.progressBar_shake);

        //允许WebView使用JavaScript
        mainWebView.getSettings().setJavaScriptEnabled(true);
        // Exposes a JavaScriptInterface bound to this activity to page scripts, under the given
        // name.
        mainWebView.addJavascriptInterface(new JavaScriptInterface(this), "ttcj");
        mainWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(UrlValue.SHAKE)) {
                    mainWebView.loadUrl(url);
                } else {
                    resultData.putExtra("newUrl", url);
                    setResultAndExit(-1);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingProgress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors are handled by the application context for this view and URL.
                myApp.webViewOnReceivedError(view, failingUrl);
            }
        });

        mainWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                loadingProgress.setProgress(newProgress);
            }
        });
        mainWebView.loadUrl(url);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        initTopBtn();
    }

    private void initTopBtn() {
        ImageButton topBtn = (ImageButton) findViewById(R.id.actionbar_back);
        // Alpha 180 of 255 leaves the button background partly see-through over the page.
        topBtn.getBackground().setAlpha(180);
        topBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResultAndExit(TabValue.WEB_ACTIVITY);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Same result as an outside link, but with no new "newUrl" added.
                resultData.putExtra("verifyUrlResult", -1);
                setResult(RESULT_OK, resultData);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lastUpdate = System.currentTimeMillis();
        // Registered on each resume to match the removal in onPause, which stops sensor updates
        // while hidden.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        MobclickAgent.onResume(this);
    }

    private void setResultAndExit(int result) {
        resultData.putExtra("verifyUrlResult", result);
        setResult(RESULT_OK, resultData);
        finish();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            long curTime = System.currentTimeMillis();
            // Throttles readings to more than 100 ms apart. Because a shake sets lastUpdate one
            // second ahead, about 1.1 s pass before the next shake can count.
            if ((curTime - lastUpdate) > 100) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];

                // This magnitude includes gravity, about 9.8 at rest, so a shake needs real extra
                // movement. For example, readings of (10, 10, 10) give the square root of 300,
                // about 17.3, which is over 17 and counts.
                double acc = Math.sqrt(x * x + y * y + z * z);
                if (acc > 17) {
                    // Vibrates for 200 ms.
                    vibrator.vibrate(200);
                    // A new MediaPlayer is created for every shake, after the last one is released.
                    if (player != null) {
                        player.release();
                    }
                    player = MediaPlayer.create(this, R.raw.shake_sound);
                    player.start();
                    // The random-mode query is added to the base URL, which already carries
                    // "?type=a".
                    mainWebView.loadUrl(url + "&mode=random");
                    // Ignore further shakes for a second
                    lastUpdate = curTime + 1000;
                }

            }
        }
    }

    /**
     * Accuracy changes are not used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
