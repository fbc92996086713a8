package com.mirevo.wp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The scanner returns the text of the QR code in the image it is given; other images are refused. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {
    private Activity scan(File image) {
        Intent intent = new Intent().setData(Uri.fromFile(image));
        return Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
    }

    @Test
    public void qrImageGivesItsText() throws Exception {
        File png = File.createTempFile("qrcode", ".png");
        String text = "http://12.beta.example/";
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                image.setRGB(x, y, code.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        ImageIO.write(image, "png", png);
        Activity capture = scan(png);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals(text, shadowOf(capture).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void imageWithoutCodeIsRefused() throws Exception {
        File png = File.createTempFile("blank", ".png");
        ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), "png", png);
        Activity capture = scan(png);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
    }
}
