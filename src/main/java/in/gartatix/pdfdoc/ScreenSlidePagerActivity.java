/*
 * Displays the current content file's pages as full-screen images in a ViewPager. The adapter asks
 * the file for its page count and decodes one page's bytes into a bitmap only when the pager
 * builds that position. It removes the view again when the pager drops the position, so only pages
 * near the one on screen hold bitmaps. The activity closes at once when the app controller has no
 * current file.
 */
package in.gartatix.pdfdoc;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import in.gartatix.app.GartatixAppController;
import in.gartatix.play.R;
import in.gartatix.vidlist.CContentFile;

/**
 * Shows the PDF pages of the app controller's current file, one page a screen.
 */
public class ScreenSlidePagerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final CContentFile file = GartatixAppController.getInstance().getCurrentVideoFile();
        // With no file the adapter would have nothing to count or decode, so the activity ends
        // before it sets any layout.
        if (null == file) {
            finish();
            return;
        }
        setContentView(R.layout.activity_screen_slide);
        ((ViewPager) findViewById(R.id.pager)).setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return file.getCountOfPDFPages();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page's key, so matching a
                // view to its page is a plain identity check.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A page is fetched and decoded only when the pager needs it. decodeByteArray
                // returns null for bytes it cannot decode, and that leaves the image view empty.
                byte[] page = file.getPDFPage(position);
                ImageView imageView = new ImageView(container.getContext());
                imageView.setImageBitmap(BitmapFactory.decodeByteArray(page, 0, page.length));
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Takes out the view that instantiateItem added for this position.
                container.removeView((View) object);
            }
        });
    }
}
