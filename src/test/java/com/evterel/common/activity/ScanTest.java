/*
 * Robolectric test of scanning a QR picture picked from the album on the scan screen. setUp keeps
 * the backend's list of scanned driver ids, logs a passenger in and grants the camera permission.
 * pick answers the album request with a PNG of a QR code that ZXing draws from the given text. The
 * test checks that a link of another site opens in a view intent only after the warning dialog,
 * and that a driver code is recorded and leads to the scan-to-buy screen.
 */
package com.evterel.common.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.evterel.common.*;
import com.evterel.common.mvp.home.HomeActivity;
import com.garvoza.dzbus.activity.ScanBuyActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import backend.CommonServiceEndpoints;
import testsupport.TestHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    @After
    public void closeScreens() {
        TestHost.closeScreens();
    }

    /**
     * Driver ids the backend records when a driver code is scanned.
     */
    private List<Long> scans;

    @Before
    public void setUp() {
        scans = CommonServiceEndpoints.data(TestHost.start()).scans;
        TestHost.login("13400000001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Home scan icon → album: another site's link opens only through the warning; a driver's code opens scan-to-buy. */
    @Test
    public void driverQrPictureOpensScanToBuyAndOtherLinksAreWarnedAbout() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.right_icon).performClick();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, Ui.next()).setup().get();
        // Size before scanning, so the foreign link can be shown to record nothing.
        int scanned = scans.size();
        pick(scan, "https://pay.example.com/x?driverId=601");
        ((AlertDialog) Ui.dialog(AlertDialog.class::isInstance)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent open = Ui.next();
        assertEquals(Intent.ACTION_VIEW + " pay.example.com", open.getAction() + " " + open.getData().getHost());
        // Nothing is recorded for the foreign link and the scan screen stays open.
        assertTrue(scans.size() == scanned && !scan.isFinishing());

        pick(scan, "https://qr.garvoza.example/driver?driverId=601&v=1");
        TestHost.waitFor(scan::isFinishing);
        // The driverId query value 601 is the entry recorded at the old size's index.
        assertEquals(601L, (long) scans.get(scanned));
        ScanBuyActivity buy = Robolectric.buildActivity(ScanBuyActivity.class, Ui.next()).setup().get();
        assertTrue(Ui.texts(buy).contains("赵师傅"));
    }

    /** "相册", and the gallery answers with a picture of a QR code holding text. */
    private static void pick(ScanActivity scan, String text) throws Exception {
        Ui.click(scan, "相册");
        Intent gallery = shadowOf(scan).getNextStartedActivityForResult().intent;
        // Consumes the gallery intent so a later Ui.next returns the screen the scan starts.
        Ui.next();
        // A 300 by 300 module matrix; set modules are drawn black and the rest white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        // Written into the activity's own cache directory, so the app can read it through the file
        // URI.
        File file = File.createTempFile("qrcode", ".png", scan.getCacheDir());
        ImageIO.write(image, "png", file);
        shadowOf(scan).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        TestHost.waitFor(() -> true);
    }
}
