/*
 * Stand-in for android-image-cropper's crop screen, which Maven Central does not serve. It crops
 * the source image at once, without showing a screen: the largest centred part with the asked
 * aspect ratio (the whole image when none is fixed), written as JPEG to the output URI. The result
 * is RESULT_OK with the output URI as data, or RESULT_CANCELED when the image cannot be read or
 * written.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Uri source = request.getParcelableExtra(CropImage.EXTRA_SOURCE);
        Uri output = request.getParcelableExtra(CropImage.EXTRA_OUTPUT);
        try {
            Bitmap image;
            InputStream in = getContentResolver().openInputStream(source);
            try {
                image = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            if (image == null) {
                throw new IOException("Not an image: " + source);
            }
            Bitmap cropped = crop(image, request.getIntExtra(CropImage.EXTRA_ASPECT_X, 0),
                    request.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0),
                    request.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT, false));
            OutputStream out = getContentResolver().openOutputStream(output);
            try {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            setResult(RESULT_OK, new Intent().setData(output));
        } catch (IOException | RuntimeException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    static Bitmap crop(Bitmap image, int aspectX, int aspectY, boolean fixAspect) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (!fixAspect || aspectX <= 0 || aspectY <= 0) {
            return image;
        }
        int cropWidth = width;
        int cropHeight = (int) ((long) width * aspectY / aspectX);
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = (int) ((long) height * aspectX / aspectY);
        }
        return Bitmap.createBitmap(image, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight);
    }
}
