/*
 * Starts MainActivity under Robolectric on a fixed 360x640dp xhdpi screen and waits for the
 * welcome overlay to reach GONE. It then checks the bottom tab group and the home pager's page
 * titles, and finally draws the whole window into a PNG. Native graphics mode makes the drawing
 * produce real pixels.
 */
package tv.raldalia.m;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tv.raldalia.m.activity.MainActivity;

import static org.junit.Assert.assertEquals;

/**
 * The start: MainActivity comes up with its five bottom tabs and the home tab's seven sub-tabs,
 * and a picture of its window is written to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Rule
    public ShopServer shop = new ShopServer();

    @Test
    public void mainScreenStarts() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View overlay = activity.findViewById(R.id.welcome_view);
        // The checks and the picture run only after the overlay is gone, so they see the main
        // screen itself.
        ShopServer.await(() -> overlay.getVisibility() == View.GONE);

        assertEquals(5, ((RadioGroup) activity.findViewById(R.id.tabs_bottom_rg)).getChildCount());
        ViewPager homePager = (ViewPager) activity.findViewById(R.id.home_pager);
        String[] titles = {"首页", "促销", "格调", "拼购", "上新", "家电馆", "视频"};
        // The count is checked first, so a shorter adapter fails here instead of inside
        // getPageTitle.
        assertEquals(titles.length, homePager.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], homePager.getAdapter().getPageTitle(i));
        }

        View decor = activity.getWindow().getDecorView();
        // At xhdpi one dp is two pixels, so the configured 360x640dp screen is 720x1280 pixels.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        // The target directory must already exist, because FileOutputStream does not create it and
        // throws FileNotFoundException otherwise.
        try (FileOutputStream out = new FileOutputStream(new File("target", "main-screen.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
