/*
 * Robolectric tests of the cmn utilities: bitmap sample sizes and decoding from a stream or from a
 * zip under the external obb folder, drawable tinting, the log file location, notification icon
 * and colour, resource lookup by name and type, the accelerometer search, the default colour
 * selector, AutomaticDeleteValue's int mapping, and ExclusivePlaybackMonitor's dispatch. Each test
 * builds its inputs in the Robolectric application context, writing files where needed.
 */
package com.brisanor.android.cmn.utils;

import static com.brisanor.android.cmn.utils.ResourcesUtil.Type.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.*;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;

import com.brisanor.android.cmn.ui.interactivity.*;
import com.brisanor.android.cmn.ui.zones.ZoneView;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.enums.AutomaticDeleteValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowSensor;
import org.slf4j.LoggerFactory;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.*;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static int sampleSize(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        // Only the out dimensions are filled, as after a bounds-only decode; the request is
        // 1000x750.
        return BitmapProcessing.calculateSampleSize(options, 1000, 750);
    }

    @Test
    public void sampleSizeIsLargestPowerOfTwoKeepingBothSidesAboveRequest() {
        // 4000x3000 at 2 gives 2000x1500, while 4 would give 1000x750, no longer above the
        // request; 8000x6000 likewise stops at 4. Images already below the request on either side
        // get 1.
        assertEquals(2, sampleSize(4000, 3000));
        assertEquals(4, sampleSize(8000, 6000));
        assertEquals(1, sampleSize(800, 600));
        assertEquals(1, sampleSize(4000, 300));
    }

    @Test
    public void decodeSampledBitmapFromFileStreamAndFromObbZip() throws Exception {
        File png = new File(context.getCacheDir(), "page.png");
        // The PNG is written with the JVM's ImageIO, a black 400x300 image.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        Bitmap fromStream;
        try (InputStream in = new FileInputStream(png)) {
            fromStream = BitmapProcessing.decodeSampledBitmap(in, 100, 75);
        }
        // A 100x75 request on 400x300 picks sample size 2, so the decoded bitmap is 200x150.
        assertEquals(200, fromStream.getWidth());
        assertEquals(150, fromStream.getHeight());

        // The path variant reads the entry from publication.zip under Android/obb in external
        // storage and returns null while that zip does not exist.
        assertNull(BitmapProcessing.decodeSampledBitmap("pages/page.png", 100, 75)); // no zip yet
        File zip = new File(Environment.getExternalStorageDirectory(), "Android/obb/publication.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("pages/page.png"));
            Files.copy(png.toPath(), out);
        }
        Bitmap fromZip = BitmapProcessing.decodeSampledBitmap("pages/page.png", 100, 75);
        assertEquals(200, fromZip.getWidth());
        assertEquals(150, fromZip.getHeight());
    }

    @Test
    public void tintUsesStartColourOnAMutatedDrawable() {
        Drawable tinted = context.getDrawable(R.drawable.ic_info);
        Drawable sameResource = context.getDrawable(R.drawable.ic_info);
        // The tint is a SRC_IN filter of cpg_menu_icon_color; the untouched drawable from the same
        // resource shows that the tinted one was mutated first.
        DrawableUtil.tintDrawable(tinted);
        assertEquals(new PorterDuffColorFilter(context.getColor(R.color.cpg_menu_icon_color), PorterDuff.Mode.SRC_IN),
                tinted.getColorFilter());
        assertNull(sameResource.getColorFilter());
    }

    @Test
    public void loggerWritesItsFileUnderTheGivenPath() throws Exception {
        // the program's start configures logging into <files>/logs, which the feedback screen zips
        File dir = new File(context.getFilesDir(), "logs");
        assertEquals(dir.getPath(), LoggerConfigurator.getLogPath());
        LoggerFactory.getLogger(UtilsTest.class).info("a logged line");
        assertTrue(new String(Files.readAllBytes(new File(dir, "library.log").toPath())).contains("a logged line"));
    }

    @Test
    public void notificationSupportFindsIconAndColour() {
        assertEquals(R.drawable.silhouette_notification_icon, NotificationSupport.getNotificationIcon(context));
        assertEquals(context.getColor(R.color.cpg_accent_color), NotificationSupport.getHighlightColor(context));
    }

    @Test
    public void resourcesAreLookedUpByNameAndType() {
        assertEquals(context.getResources().getDimensionPixelSize(R.dimen.dialog_default_width),
                ResourcesUtil.getResource(context, "dialog_default_width", DIMENSION));
        assertEquals(false, ResourcesUtil.getResource(context, "is_large_layout", BOOLEAN));
        // An empty string resource comes back as "", while a missing name gives null.
        assertEquals("", ResourcesUtil.getResource(context, "facebook_app_id", STRING));
        assertEquals(R.id.close_button, ResourcesUtil.getResId(context, "close_button", ID));
        // A name that exists only under another type gives id 0.
        assertEquals(0, ResourcesUtil.getResId(context, "cpg_accent_color", DRAWABLE));
        assertNull(ResourcesUtil.getResource(context, "no_such_string", STRING));
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    @Test
    public void accelerometerIsFoundOnlyWhenTheDeviceHasOne() {
        addSensor(Sensor.TYPE_GYROSCOPE);
        // The lookup returns the Sensor or null, so the gyroscope alone yields null.
        assertNull(SensorsUtil.isAcceloremeterAvaliable(context));
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        assertSame(accelerometer, SensorsUtil.isAcceloremeterAvaliable(context));
    }

    @Test
    public void defaultSelectorPrefersPressedThenFocusedThenSelectedThenEnabled() {
        ColorStateList list = ThemeUtil.makeDefaultSelector(context, 0xff000001, 0xff000002, 0xff000003, 0xff000004);
        int[] states = {android.R.attr.state_enabled, android.R.attr.state_selected,
                android.R.attr.state_focused, android.R.attr.state_pressed};
        for (int n = 4; n > 0; n--) {
            // Colours 1 to 4 are passed for pressed, focused, selected and enabled: all four
            // states give 0xff000001, enabled alone gives 0xff000004.
            assertEquals(0xff000000 + 5 - n, list.getColorForState(Arrays.copyOf(states, n), 0));
        }
    }

    @Test
    public void automaticDeleteValueRoundTripsItsStoredIntAndFallsBackToNone() {
        for (AutomaticDeleteValue value : AutomaticDeleteValue.values()) {
            assertSame(value, AutomaticDeleteValue.fromInt(value.toInt()));
        }
        // Ints outside the enum's stored values, here 7 and -1, map to NONE.
        assertSame(AutomaticDeleteValue.NONE, AutomaticDeleteValue.fromInt(7));
        assertSame(AutomaticDeleteValue.NONE, AutomaticDeleteValue.fromInt(-1));
    }

    @Test
    public void exclusivePlaybackReachesEachRegisteredNotifyOnce() {
        List<String> calls = new ArrayList<>();
        ExclusivePlaybackMonitor monitor = new ExclusivePlaybackMonitor();
        IExclusivePlaybackNotify first = recorder("first", calls);
        monitor.registerNotify(first);
        monitor.registerNotify(recorder("second", calls));
        monitor.registerNotify(first);
        monitor.notifyExclusivePlaybackStart(null);
        monitor.unregisterNotify(first);
        monitor.notifyExclusivePlaybackStop(null);
        // first, registered twice, is still started once; after unregistering it only second gets
        // the stop.
        assertEquals(List.of("first start", "second start", "second stop"), calls);
    }

    private static IExclusivePlaybackNotify recorder(String name, List<String> calls) {
        return new IExclusivePlaybackNotify() {
            public void onExclusivePlaybackStart(ZoneView zone) { calls.add(name + " start"); }
            public void onExclusivePlaybackStop(ZoneView zone) { calls.add(name + " stop"); }
        };
    }
}
