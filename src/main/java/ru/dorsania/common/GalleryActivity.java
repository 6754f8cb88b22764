/*
 * Shows a swipeable full-screen pager of images whose URLs arrive in the intent extra
 * "photoGalleryURLs", opening at the "pageNumber" extra. Each page inflates a layout holding a
 * zoomable PhotoView and a progress bar. Ion loads the bitmap into the view, and its callback
 * hides the bar. The adapter reads the activity's URL list and inflater, so both are set before
 * setAdapter.
 */
package ru.dorsania.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.future.ImageViewFuture;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class GalleryActivity extends AppCompatActivity {
    protected final String LOG_TAG = this.getClass().toString();
    private LayoutInflater mLayoutInflater;
    private ArrayList<String> mPhotoGalleryURLs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        mLayoutInflater = getLayoutInflater();

        Bundle args = getIntent().getExtras();

        // The list is only assigned when the extra is present.
        if(args.getStringArrayList("photoGalleryURLs") != null) {
            mPhotoGalleryURLs = args.getStringArrayList("photoGalleryURLs");
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.galleryViewPager);
        GalleryPagerAdapter adapter = new GalleryPagerAdapter();
        viewPager.setAdapter(adapter);

        // getInt gives 0 when the extra is absent, so the pager then opens on the first image.
        int pageNumber = args.getInt("pageNumber");
        viewPager.setCurrentItem(pageNumber);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class GalleryPagerAdapter extends PagerAdapter {
        /**
         * Holds only the future of the page built last; each instantiateItem overwrites it.
         */
        private ImageViewFuture mImageViewFuture;

        @Override
        public int getCount() {
            return mPhotoGalleryURLs.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Context context = GalleryActivity.this;
            // Inflated without a parent and attached to the container by hand.
            final View itemView = mLayoutInflater.inflate(R.layout.gallery, null);
            PhotoView galleryItem = (PhotoView) itemView.findViewById(R.id.photoView);
            final ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progress);

            container.addView(itemView);
            mImageViewFuture = Ion.with(context)
                    .load(mPhotoGalleryURLs.get(position))
                    .withBitmap()
                    .intoImageView(galleryItem);
            mImageViewFuture.setCallback(new FutureCallback<ImageView>() {
                @Override
                public void onCompleted(Exception e, ImageView result) {
                    if(e != null) e.printStackTrace();
                    // Runs on success and failure alike, so the bar never stays spinning after a
                    // finished load.
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            DLog.d(LOG_TAG, "destroyItem");
            // Removes the page the pager has let go of, matching the addView in instantiateItem.
            container.removeView((View) object);
        }
    }
}
