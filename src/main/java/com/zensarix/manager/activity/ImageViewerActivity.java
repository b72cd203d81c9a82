/*
 * Displays a single image from the intent's data URI in a zoomable PhotoView, with a toolbar
 * offering share, rotate and open-with actions. onCreate lets the layout extend under the status
 * bar and pads the root by the status bar height, then loads the image and closes the screen with
 * a toast when it cannot be shown. Tapping the image toggles between the padded toolbar view and a
 * fullscreen view without padding.
 */
package com.zensarix.manager.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.chrisbanes.photoview.PhotoView;
import com.zensarix.manager.R;
import com.zensarix.manager.util.Util;

import java.io.IOException;

public class ImageViewerActivity extends AppCompatActivity
{
    private Toolbar toolbar;
    private PhotoView photoView;
    private RelativeLayout layout_main;
    /**
     * Accumulated angle in degrees; each rotate action subtracts 90 and it is never wrapped, so
     * three presses give -270.
     */
    private float rotation = 0;
    private Uri data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imageviewer);
        layout_main =  findViewById(R.id.layout_main);
        photoView =  findViewById(R.id.photo_view);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Allows drawing behind the status bar, which is why the top padding below is needed to
        // keep the toolbar clear of it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        final int padding_top = statusBarHeight();
        layout_main.setPadding(0, padding_top, 0, 0);

        data = getIntent().getData();

        try
        {
            loadImage(data);
        } catch (IOException e) {

            e.printStackTrace();
            Util.showToast(ImageViewerActivity.this, getString(R.string.notsupportedfile));
            finish();
        }

        // Keeps the toolbar drawn above the image where the two overlap.
        toolbar.setZ(1.0f);
        photoView.setZ(0.0f);

        // Tapping the image toggles between the toolbar view and fullscreen
        photoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                if (toolbar.getVisibility() == View.VISIBLE)
                {
                    toolbar.setVisibility(View.GONE);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                    layout_main.setPadding(0, 0, 0, 0);
                } else {
                    toolbar.setVisibility(View.VISIBLE);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    layout_main.setPadding(0, statusBarHeight(), 0, 0);
                }
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Setting the URI reports no failure itself, so an absent drawable afterwards is turned into
     * an IOException for onCreate to handle.
     */
    private void loadImage(Uri uri) throws IOException {
        photoView.setImageURI(uri);
        if (photoView.getDrawable() == null)
            throw new IOException("Cannot load image: " + uri);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.imageviewer_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
            }   break;
            case R.id.menu_share: {
                Util.shareFile(this, data);
            }   break;
            case R.id.menu_rotate: {
                rotation -= 90.0f;
                // setRotationTo takes an absolute angle, hence the running total rather than a
                // fixed step.
                photoView.setRotationTo(rotation);
            }   break;
            case R.id.menu_openwith: {
                final Intent intent = new Intent(Intent.ACTION_VIEW, data);
                intent.setDataAndType(data, "image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The view intent carries a read grant for the URI and is started only when at
                // least one activity can handle it; otherwise the menu item does nothing.
                boolean isIntentSafe = getPackageManager().queryIntentActivities(intent, 0).size() > 0;
                if (isIntentSafe)
                    startActivity(intent);
            }   break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    private int statusBarHeight() {
        // Looks up the platform's status bar height resource by name and returns it in pixels.
        int id = getResources().getIdentifier("status_bar_height","dimen","android");
        return getResources().getDimensionPixelSize(id);
    }
}
