package com.obtazo.airburn;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows a jpg or png from the add-files list (adding file) or from the compilation. Where the
 * caller is editing, the user can select or deselect the picture here. Closing always returns
 * RESULT_OK with "file id", "select result" and "file path".
 */
public class ImagePreviewActivity extends PortraitActivity {
    private int fileId;
    private String filePath;
    private CheckBox selectCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        Intent intent = getIntent();
        fileId = intent.getIntExtra("file id", -1);
        if (intent.getBooleanExtra("adding file", false)) {
            filePath = intent.getStringExtra("file path");
        } else {
            Compilation.FileNode node = ABApplication.getCompilation().getFileNode(fileId);
            filePath = node != null ? node.absolutePath : null;
        }

        selectCheck = (CheckBox) findViewById(R.id.preview_select);
        // The saved check state of the view wins over the caller's when restoring.
        if (savedInstanceState == null) {
            selectCheck.setChecked(intent.getBooleanExtra("select", false));
        }
        ImageView image = (ImageView) findViewById(R.id.preview_image);
        if (intent.getBooleanExtra("on editing", false)) {
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCheck.toggle();
                }
            });
        } else {
            selectCheck.setVisibility(View.GONE);
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);
        if (filePath != null) {
            getActionBar().setTitle(new File(filePath).getName());
            DisplayMetrics m = getResources().getDisplayMetrics();
            image.setImageBitmap(decode(filePath, m.widthPixels, m.heightPixels));
        }
    }

    /**
     * Subsamples the picture so that it is not much larger than the screen.
     */
    private static Bitmap decode(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = Math.max(1, Math.max(options.outWidth / Math.max(1, width),
                options.outHeight / Math.max(1, height)));
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        data.putExtra("file id", fileId);
        data.putExtra("select result", selectCheck.isChecked());
        data.putExtra("file path", filePath);
        setResult(RESULT_OK, data);
        super.finish();
    }
}
