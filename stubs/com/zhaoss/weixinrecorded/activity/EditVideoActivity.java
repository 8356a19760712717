// Stand-in for the video editor: it copies the video, unedited, to a new file in the cache folder.
package com.zhaoss.weixinrecorded.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class EditVideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String oldPath = getIntent().getStringExtra("intent_path");
        File save = new File(getCacheDir(), "edit_" + System.currentTimeMillis() + ".mp4");
        try {
            Files.copy(new File(oldPath).toPath(), save.toPath());
            setResult(RESULT_OK, new Intent().putExtra("savePath", save.getPath()).putExtra("oldPath", oldPath));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        // Finishes at once without showing an editing screen, unlike the library's interactive
        // editor.
        finish();
    }
}
