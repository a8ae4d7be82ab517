/*
 * Shows the launch screen for a short time and then opens MainActivity. Ad details saved by an
 * earlier launch are read from SharedPreferences: if the current time falls inside the saved
 * window, the saved image is shown and the wait grows from 1 s to 3 s. At the same time an OkHttp
 * request fetches fresh ad data. Its callback parses the JSON, picks the image size for the screen
 * width, pre-caches that image and saves everything for the next launch. When the timer fires, or
 * when one of three views is tapped, gotoMainActivity runs; it cancels the timer and passes the ad
 * link on to MainActivity as "launchAdUrl".
 */
package tv.raldalia.m.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import tv.raldalia.m.R;
import tv.raldalia.m.adapter.GuideViewAdapter;
import tv.raldalia.m.appContext.AppContext;
import tv.raldalia.m.bean.SharedPreferencesValue;
import tv.raldalia.m.bean.UrlValue;

/**
 * Welcome activity (Ad page)
 */
public class WelcomeActivity extends Activity implements Callback, View.OnClickListener {
    /**
     * One shared loader, used both to display the saved ad and to pre-cache the next one.
     */
    private ImageLoader imageLoader;
    /**
     * Starts as the saved link and may be replaced by getAdPage on the network thread; whichever
     * value is present when the screen closes is the one passed on.
     */
    private String adLink;
    private Timer timer;
    private AppContext myApp;
    /**
     * Wait in milliseconds before leaving the screen; it must be final before the schedule call at
     * the end of onCreate.
     */
    private long delay = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        imageLoader = ImageLoader.getInstance();

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading)
                .showImageForEmptyUri(R.drawable.loading)
                .showImageOnFail(R.drawable.loading)
                .cacheOnDisk(true)
                .build();
        ImageView adImageView = (ImageView) findViewById(R.id.welcom_img);
        ImageView ignoreView = (ImageView) findViewById(R.id.click_view_ignore);
        ImageView appFinishView = (ImageView) findViewById(R.id.click_view_finish);

        adImageView.setOnClickListener(this);
        ignoreView.setOnClickListener(this);
        appFinishView.setOnClickListener(this);

        myApp = (AppContext) getApplicationContext();
        SharedPreferences pref = getSharedPreferences(SharedPreferencesValue.SpAdPageInfo, MODE_PRIVATE);
        // Empty-string defaults mean nothing has been saved; the ad is then skipped and the 1 s
        // wait is kept.
        String adImageUrl = pref.getString("imgUrl", "");
        String imgStart = pref.getString("start", "");
        String imgEnd = pref.getString("end", "");
        adLink = pref.getString("link", "");

        if (!"".equals(imgStart) && !("".equals(imgEnd))) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            try {
                Date start = df.parse(imgStart);
                Date end = df.parse(imgEnd);
                Date currentDate = new Date();

                // The bounds are strict. getAdPage saves them with " 00:00:00" and " 23:59:59"
                // added, so the window spans whole days.
                if (currentDate.after(start) && currentDate.before(end) && !"".equals(adImageUrl)) {
                    imageLoader.displayImage(adImageUrl, adImageView, options);
                    delay = 3000;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }

        // Request Ad Page Info
        OkHttpClient client = new OkHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.url(UrlValue.LAUNCH_SCREEN_AD);

        // The request runs in the background; onResponse and onFailure are called on an OkHttp
        // worker thread, not the UI thread.
        client.newCall(builder.build()).enqueue(this);

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so leaving the screen is posted back
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        verifyIsNeedGuide();
                    }
                });
            }
        };
        timer = new Timer();
        timer.schedule(timerTask, delay);
    }

    /**
     * Go to MainActivity
     */
    private void gotoMainActivity() {
        // A tap before the timer fires must not open the main screen a second time.
        timer.cancel();
        Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);

        // "null" is rejected as well, because getAdPage stores a JSON null link as the text
        // "null".
        if (!"".equals(adLink) && !("null".equals(adLink))) {
            intent.putExtra("launchAdUrl", adLink);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Parsing JSON data to get Ad Page
     * @param response HttpResponse body
     */
    private void getAdPage(String response) {
        try {
            // Line breaks are removed from the body before parsing; an empty body is skipped.
            String jsonStr = response.replace("\n", "");
            if (!"".equals(jsonStr)) {
                JsonParser parser = new JsonParser();
                JsonObject jsonObject = parser.parse(jsonStr).getAsJsonObject();
                String startDate = jsonObject.get("start").getAsString();
                String endDate = jsonObject.get("end").getAsString();
                int num = jsonObject.get("num").getAsInt();
                JsonObject jSonImages; // Images used on different screen size
                String advUrl = "";

                // toString wraps a JSON string in quotes, which are removed here; a JSON null
                // becomes the text "null".
                adLink = jsonObject.get("link").toString().replace("\"", "");
                String allImgUrl = jsonObject.get("imglist").toString();
                // The outer brackets of the imglist array text are cut off, so the rest parses as
                // one object only when the list holds a single entry. For example,
                // [{"image320":"a"}] becomes {"image320":"a"}.
                String imgForJSon = allImgUrl.substring(1,allImgUrl.length()-1);
                jSonImages = parser.parse(imgForJSon).getAsJsonObject();

                // ensure all kinds of images exist
                if (allImgUrl.contains("image320") && allImgUrl.contains("image480") && allImgUrl.contains("image640") && allImgUrl.contains("image720") && allImgUrl.contains("image1080")) {
                    String img320 = jSonImages.get("image320").getAsString();
                    String img480 = jSonImages.get("image480").getAsString();
                    String img640 = jSonImages.get("image640").getAsString();
                    String img720 = jSonImages.get("image720").getAsString();
                    String img1080 = jSonImages.get("image1080").getAsString();

                    // choose the suitable size of Ad image
                    DisplayMetrics metrics = new DisplayMetrics();
                    this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int screenWidth = metrics.widthPixels;

                    // Width buckets: at most 320 px gives image320, 321 to 480 gives image480, 481
                    // to 640 gives image640, 641 to 720 gives image720, and wider screens get
                    // image1080. A 720 px screen gets image720 and a 1080 px screen gets
                    // image1080.
                    if (screenWidth > 320) {
                        if (screenWidth <= 480 && screenWidth > 320)
                            advUrl = img480;
                        else if (screenWidth <= 640 && screenWidth > 480)
                            advUrl = img640;
                        else if (screenWidth <= 720 && screenWidth > 640)
                            advUrl = img720;
                        else if (screenWidth > 720)
                            advUrl = img1080;
                    } else
                        advUrl = img320;

                    // Cache Ad image
                    imageLoader.loadImage(advUrl, null);

                    // Save Ad page info with SharePreferences
                    SharedPreferences pref = getSharedPreferences(SharedPreferencesValue.SpAdPageInfo, MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("start", startDate + " 00:00:00");
                    editor.putString("end", endDate + " 23:59:59");
                    editor.putInt("num", num);
                    editor.putString("link", adLink); // URL of Ad position call to action
                    editor.putString("imgUrl", advUrl);  // URL of Ad image
                    // Writes in the background; the new data is used on the next launch, not this
                    // one.
                    editor.apply();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer so it cannot fire after the activity is gone.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onFailure(Call call, IOException e) {

    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Runs on the OkHttp thread, so getAdPage, including its screen-metrics query, runs there
        // too.
        getAdPage(response.body().string());
    }

    @Override
    public void onClick(View v) {
        // All three views lead to the main screen, and each cancels the timer on the way.
        switch (v.getId()) {
            case R.id.click_view_ignore:
            case R.id.click_view_finish:
                gotoMainActivity();
                break;
            case R.id.welcom_img:
                if (!("".equals(adLink)) && !("null".equals(adLink))) {
                    timer.cancel();
                    gotoMainActivity();
                } else
                    gotoMainActivity();
                break;
        }
    }

    /**
     * Reads the version saved by initGuide, then always goes straight to the main screen.
     */
    private void verifyIsNeedGuide() {
        SharedPreferences guidePref = getSharedPreferences(SharedPreferencesValue.SpShowGuide, MODE_PRIVATE);
        String savedAppVersion = guidePref.getString("version", "0");

        gotoMainActivity();

    }

    /**
     * Builds three guide pages from drawables, shows the pager, and saves the current app version
     * under "version" in the guide preferences.
     */
    private void initGuide() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.guide_pager);
        int[] drawable = {R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3};

        List<ImageView> guideViewList = new ArrayList<>();

        for (int i=0; i<drawable.length; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setBackgroundResource(drawable[i]);
            guideViewList.add(imageView);
        }


        GuideViewAdapter adapter = new GuideViewAdapter(guideViewList);
        viewPager.setAdapter(adapter);
        viewPager.setVisibility(View.VISIBLE);

        SharedPreferences.Editor editor = getSharedPreferences(SharedPreferencesValue.SpShowGuide, MODE_PRIVATE).edit();
        editor.putString("version", myApp.deviceInfo.getAppVersion());
        editor.apply();

    }

}
