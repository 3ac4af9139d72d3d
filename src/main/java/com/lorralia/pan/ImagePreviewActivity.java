/*
 * Image viewer started through open, with the image URL and a title passed as intent extras.
 * onCreate shows the title at once, then a worker thread fetches the bytes through Http, so the
 * session cookie goes along. The thread decodes the bytes and posts the result to the main looper.
 * A failed fetch or decode leaves the bitmap null, and the loading text turns into the failure
 * message instead of being hidden.
 */
package com.lorralia.pan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** 图片查看：经 Http 带登录态取图，解码后显示 */
public class ImagePreviewActivity extends AppCompatActivity {
    private final Handler main = new Handler(Looper.getMainLooper());

    public static void open(Context ctx, String url, String title) {
        Intent it = new Intent(ctx, ImagePreviewActivity.class);
        it.putExtra("url", url);
        it.putExtra("title", title);
        ctx.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        ((TextView) findViewById(R.id.tvImgTitle)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.btnImgClose).setOnClickListener(v -> finish());
        ImageView img = findViewById(R.id.imgPreview);
        TextView loading = findViewById(R.id.tvImgLoading);
        String url = getIntent().getStringExtra("url");
        new Thread(() -> {
            Bitmap bmp = null;
            try {
                byte[] bytes = Http.getBytes(url);
                // decodeByteArray returns null for data it cannot decode, which takes the same
                // failure path as an exception.
                bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (Exception ignored) {}
            final Bitmap shown = bmp;
            main.post(() -> {
                if (shown == null) { loading.setText(R.string.image_load_fail); return; }
                img.setImageBitmap(shown);
                loading.setVisibility(View.GONE);
            });
        }, "image-load").start();
    }
}
