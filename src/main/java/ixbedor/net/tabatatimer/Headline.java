/*
 * Sets a headline TextView's text and rescales its left image once the view has been laid out.
 * waitForHeadline registers a one-shot global layout listener, which removes itself and then calls
 * setHeadline. setHeadline sizes the image as a square 70% of the view height, which it gets from
 * getHeightOfView.
 */
package ixbedor.net.tabatatimer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public class Headline {

    /* wait for headline and then call setHeadline */
    public void waitForHeadline (final TextView headline, final String app_name, final Resources resources) {
        headline.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The listener is removed before setHeadline runs, so the text and image
                    // change, which can trigger another layout pass, does not rescale the image
                    // again.
                    headline.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    // Before Jelly Bean the same removal is only available under this older method
                    // name.
                    headline.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                setHeadline (headline, app_name, resources);
            }
        });
    }

    /* set the headline text with app_name as text, set icon */
    private void setHeadline (TextView headline, String app_name, Resources resources)
    {
        headline.setText(app_name);

        Drawable[] drawables = headline.getCompoundDrawables();
        // Slot 0 of the compound drawables is the left image, which is taken as the bitmap to
        // rescale.
        Bitmap bitmapOrg = ((BitmapDrawable) drawables[0]).getBitmap();   // get old headline-image

        // For example, a headline 100 px high gives a 70 px by 70 px image.
        int scaleHeight = (int) (getHeightOfView (headline) * 0.7);
        BitmapDrawable image = new BitmapDrawable(resources, Bitmap.createScaledBitmap(bitmapOrg, scaleHeight, scaleHeight, true));

        headline.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);    // left, top, right, bottom
    }

    /* return the height of a view */
    private int getHeightOfView(View view)
    {
        int h = view.getHeight();

        // A height of 0 means the view has not been laid out yet. measure(0, 0) passes unspecified
        // size specs, so the measured height is the height the view wants.
        if (h == 0) {
            view.measure(0, 0);
            h = view.getMeasuredHeight();
        }

        return h;
    }

}
