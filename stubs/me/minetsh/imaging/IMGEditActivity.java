// Stand-in for the image editor: it re-encodes the image, unedited, to the save path it is given.
package me.minetsh.imaging;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

public class IMGEditActivity extends Activity {
    public static final String EXTRA_IMAGE_PATH = "IMAGE_PATH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String oldPath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        String savePath = getIntent().getStringExtra("IMAGE_SAVE_PATH");
        Bitmap.CompressFormat format = savePath.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(savePath)) {
            BitmapFactory.decodeFile(oldPath).compress(format, 90, out);
            setResult(RESULT_OK, new Intent().putExtra("savePath", savePath).putExtra("oldPath", oldPath));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        // Finishes at once with no editing screen, unlike the library's interactive image editor.
        finish();
    }
}
