/*
 * Opens the PDF that the application controller holds as its current file with the platform
 * PdfRenderer and shows it in a ViewPager built in code, one ImageView per page. The adapter takes
 * its page count from the renderer and renders a page to a new bitmap each time the pager creates
 * that page's view, so a page scrolled away and back is rendered again. The renderer lives as long
 * as the activity and is closed in onDestroy.
 */
package in.gartatix.pdfdoc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import in.gartatix.app.GartatixAppController;
import in.gartatix.vidlist.CContentFile;

import java.io.File;
import java.io.IOException;

/**
 * Shows the controller's current PDF file as slides, a page each, rendered when it comes into view.
 */
public class ScreenSlidePagerActivity extends Activity {
    /**
     * Stays null when opening fails, which is why onDestroy checks it before closing.
     */
    PdfRenderer mRenderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CContentFile file = GartatixAppController.getInstance().getCurrentVideoFile();
        try {
            // PdfRenderer throws SecurityException for a password-protected document, so either
            // failure ends the activity with a toast before any view or title is set.
            mRenderer = new PdfRenderer(ParcelFileDescriptor.open(new File(file.get_path()),
                    ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (IOException | SecurityException e) {
            Toast.makeText(this, "The document could not be opened. " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setTitle(file.get_videoName());

        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mRenderer.getPageCount();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so a view belongs
                // to a key only when they are the same object.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView iv = new ImageView(ScreenSlidePagerActivity.this);
                iv.setImageBitmap(renderPage(position));
                container.addView(iv);
                return iv;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removing the view lets its bitmap go once the pager drops the page.
                container.removeView((View) object);
            }
        });
        setContentView(pager);
    }

    // Only one page may be open at a time: each is closed once drawn.
    private Bitmap renderPage(int index) {
        try (PdfRenderer.Page page = mRenderer.openPage(index)) {
            // The bitmap takes the page size in points one to one, so a 612 by 792 point page
            // gives a 612 by 792 pixel image.
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            // The page is drawn over whatever the bitmap already holds, so it starts white rather
            // than transparent.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        }
    }

    @Override
    protected void onDestroy() {
        if (mRenderer != null)
            mRenderer.close();
        super.onDestroy();
    }
}
