/*
 * A swipe view for album art that adds nothing to HorizontalSwipeView beyond a log tag and the
 * three standard view constructors, so it can be created from code or inflated from XML layouts.
 */
package dorrarix.android.cs.ui;

import android.content.Context;
import android.util.AttributeSet;

import dorrarix.ui.HorizontalSwipeView;

public class AlbumArtSwipeView extends HorizontalSwipeView {
    ////////////////////////////////////////////////////////////////////////////
    //  Constants
    ////////////////////////////////////////////////////////////////////////////
    public static final String TAG = "AlbumArtSwipeView";
    
    ////////////////////////////////////////////////////////////////////////////
    //  Methods
    ////////////////////////////////////////////////////////////////////////////
    public AlbumArtSwipeView(Context context) {
        // Chains to the three-argument constructor with no attributes and a default style of 0.
        this(context, null);
    }
    
    public AlbumArtSwipeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlbumArtSwipeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
