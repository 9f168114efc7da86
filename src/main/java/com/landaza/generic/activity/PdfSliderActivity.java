/*
 * Shows an order's ticket PDFs in a ViewPager. The intent gives the list of URLs and the starting
 * position. When the pager instantiates a page, the adapter maps its URL to the stored file
 * through TicketDownloadManager and renders only that PDF's first page into a screen-wide bitmap.
 * A missing, empty or unreadable file leaves that page blank instead of failing.
 */
package com.landaza.generic.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.landaza.generic.R;
import com.landaza.generic.manager.TicketDownloadManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The downloaded e-tickets of an order, one page each, starting at the tapped one
 */
public class PdfSliderActivity extends BaseActivity {

    private List<String> mUrls;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_slider);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.pdf_slider_title);

        // Without the extra, the list is empty and the pager shows no pages.
        mUrls = getIntent().getStringArrayListExtra("Intent.filePaths");
        if (mUrls == null) {
            mUrls = new ArrayList<>();
        }

        ViewPager viewPager = findViewById(R.id.pdf_view_pager);
        viewPager.setAdapter(new PdfPagerAdapter());
        // After recreation, ViewPager restores its own position, so the intent's position applies
        // only on a fresh start. ViewPager clamps an out-of-range position to the existing pages.
        if (savedInstanceState == null) {
            viewPager.setCurrentItem(getIntent().getIntExtra("Intent.position", 0), false);
        }
    }

    /**
     * Draws the first page of the stored PDF, as wide as the screen; null when it can't be read
     */
    @Nullable
    private Bitmap renderFirstPage(File file) {
        if (!file.exists()) {
            return null;
        }
        // try-with-resources closes the page, then the renderer, then the descriptor, on every
        // return path.
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            if (renderer.getPageCount() == 0) {
                return null;
            }
            try (PdfRenderer.Page page = renderer.openPage(0)) {
                int width = getResources().getDisplayMetrics().widthPixels;
                // Keeps the page's aspect ratio. For example, a 595×842 page on a 1080-pixel-wide
                // screen gives 1080 × 842 / 595 = 1528. Multiplying before dividing avoids losing
                // precision in the integer division.
                int height = width * page.getHeight() / page.getWidth();
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // Areas the PDF doesn't paint would otherwise stay transparent.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                return bitmap;
            }
        } catch (IOException e) {
            // A failure to open or render gives null, and setImageBitmap(null) leaves the page
            // empty.
            return null;
        }
    }

    private class PdfPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mUrls.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // The page object returned by instantiateItem is the ImageView itself.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = (ImageView) LayoutInflater.from(container.getContext())
                    .inflate(R.layout.item_pdf_page, container, false);
            File file = TicketDownloadManager.getFile(PdfSliderActivity.this, mUrls.get(position));
            imageView.setImageBitmap(renderFirstPage(file));
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
