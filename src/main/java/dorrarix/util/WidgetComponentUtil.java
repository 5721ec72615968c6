/*
 * Applies visual changes (visibility, images, alpha, tint, bitmaps, text, text color and typeface)
 * to either a widget's RemoteViews or a live preview View tree through one set of static calls.
 * Each setter uses the RemoteViews when it is non-null and otherwise looks the id up in the
 * preview View. When both are null the call does nothing. The setImageViewDrawable overloads turn
 * names or resource ids into a drawable Uri through Util and funnel into setImageViewUri. A
 * preview view that cannot be found is logged, not thrown.
 */
package dorrarix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextClock;
import android.widget.TextView;

public class WidgetComponentUtil {
    /**
     * Sentinel that means leave alpha untouched. Because of it, an alpha of -1 can never be
     * requested, and every other value is passed through as given.
     */
    public static final int DEFAULT_ALPHA = -1;

    public static void setViewVisibility(RemoteViews mUpdateViews, View mPreviewView,
                                        int viewId,
                                        int visibility) {
        // When both targets are given, only the RemoteViews changes and the preview is left as it
        // is.
        if (mUpdateViews != null) {
            mUpdateViews.setViewVisibility(viewId, visibility);
        } else if (mPreviewView != null) {
            View theView = mPreviewView.findViewById(viewId);
            if (theView != null) {
                theView.setVisibility(visibility);
            } else {
                L.e("setViewVisibility: could not find previewView: %s", viewId);
            }
        }
    }

    /**
     * Convenience overloads for each mix of String or int view id and drawable. Each passes
     * DEFAULT_ALPHA, so the image alpha is never changed through them.
     */
    public static void setImageViewDrawable(Context mContext,
                                            String mPackageName,
                                            RemoteViews mUpdateViews, View mPreviewView,
                                            String imageViewId,
                                            String drawableId) {
        setImageViewDrawable(mContext, mPackageName, mUpdateViews, mPreviewView, imageViewId, drawableId, DEFAULT_ALPHA);
    }

    public static void setImageViewDrawable(Context mContext,
                                            String mPackageName,
                                            RemoteViews mUpdateViews, View mPreviewView,
                                            int imageViewId,
                                            String drawableId) {
        setImageViewDrawable(mContext, mPackageName, mUpdateViews, mPreviewView, imageViewId, drawableId, DEFAULT_ALPHA);
    }

    public static void setImageViewDrawable(Context mContext,
                                            String mPackageName,
                                            RemoteViews mUpdateViews, View mPreviewView,
                                            int imageViewId,
                                            int				drawableId) {
        setImageViewDrawable(mContext, mPackageName, mUpdateViews, mPreviewView, imageViewId, drawableId, DEFAULT_ALPHA);
    }

    public static void setImageViewDrawable(Context mContext,
                                            String mPackageName,
                                            RemoteViews mUpdateViews, View mPreviewView,
                                            String imageViewId,
                                            String drawableId,
                                            int 		alpha) {
        // The view name and the drawable name are both looked up with the same mPackageName. The
        // Uri is logged before setImageViewUri checks it, so an unresolved drawable is still
        // logged here and then rejected there.
        int realimageViewId = Util.getIdResource(mContext, mPackageName, imageViewId);
        Uri imgUri = Util.getDrawableUri(mContext, mPackageName, drawableId);
        L.d("setting uri - imageViewId: %s, uri.toString(): %s, alpha: %s", imageViewId, imgUri.toString(), alpha);
        setImageViewUri(mUpdateViews, mPreviewView, realimageViewId, imgUri, alpha);
    }

    public static void setImageViewDrawable(Context mContext,
                                            String mPackageName,
                                            RemoteViews mUpdateViews, View mPreviewView,
                                            int imageViewId,
                                            String drawableId,
                                            int alpha) {
        // The view id is already an int here, so only the drawable name needs resolving.
        Uri imgUri = Util.getDrawableUri(mContext, mPackageName, drawableId);
        L.d("setting uri - imageViewResId: %s, uri.toString(): %s, alpha: %s", imageViewId + "", imgUri.toString(), alpha);
        setImageViewUri(mUpdateViews, mPreviewView, imageViewId, imgUri, alpha);
    }

    public static void setImageViewDrawable(Context	  mContext,
                                             String 	  mPackageName,
                                             RemoteViews mUpdateViews, View mPreviewView,
                                             int 	imageViewId,
                                             int 		drawableId,
                                             int			alpha) {
        // Both ids are ints, and only the drawable id is turned into a Uri, which setImageViewUri
        // then validates.
        Uri imageUri = Util.getDrawableUri(mContext,
                mPackageName, drawableId);
        L.d("setting uri - imageViewResId: %s, uri.toString(): %s, alpha: %s", imageViewId + "", imageUri.toString(),
                alpha);
        setImageViewUri(mUpdateViews, mPreviewView, imageViewId, imageUri, alpha);
    }

    public static void setImageViewUri(RemoteViews	 mUpdateViews, View mPreviewView, int imageViewId, Uri val, int alpha) {
        // The check looks only at the path, so any Uri whose path ends in the literal segment 0 is
        // skipped entirely: no image, no alpha change and no preview lookup.
        String uriPath = val.getPath();
        // a path ending in "/0" points at a resource id that was not found
        if (uriPath.endsWith("/0")) {
            L.e("Invalid uri for: %s", imageViewId);
        } else {
            if (mUpdateViews != null) {
                mUpdateViews.setImageViewUri(imageViewId, val);
                if (alpha != DEFAULT_ALPHA) {
                    // setInt records a method call by name with one int argument, so this calls
                    // ImageView.setAlpha(int), the image alpha on a 0 to 255 scale. For example,
                    // 128 draws the image about half transparent.
                    mUpdateViews.setInt(imageViewId, "setAlpha", alpha);
                }
            } else if (mPreviewView != null) {
                // The cast assumes the id names an ImageView. Any other view type throws
                // ClassCastException, while a missing id only logs.
                ImageView theView = (ImageView) mPreviewView.findViewById(imageViewId);
                if (theView != null) {
                    theView.setImageURI(val);
                    if (alpha != DEFAULT_ALPHA) {
                        // This is the same int overload as the widget path, so preview and widget
                        // get the same 0 to 255 image alpha rather than the float view alpha.
                        theView.setAlpha(alpha);
                    }
                } else {
                    L.e("could not find view - id: %s, uri.toString(): %s",
                            imageViewId + "", val.toString());
                }
            }
        }

    }

    public static void setImageViewColorFilter(RemoteViews mUpdateViews, View mPreviewView,
                                               int imageViewId,
                                               int val) {
        if (mUpdateViews != null) {
            // val is a packed ARGB color. ImageView.setColorFilter(int) tints in SRC_ATOP mode, so
            // 0xFFFF0000 paints every opaque pixel red.
            mUpdateViews.setInt(imageViewId, "setColorFilter", val);
        } else if (mPreviewView != null) {
            ImageView theView = (ImageView) mPreviewView.findViewById(imageViewId);
            if (theView != null) {
                theView.setColorFilter(val);
            } else {
                L.e("could not find previewView: %s for coloring", imageViewId);
            }
        }
    }

    public static void removeImageViewColorFilter(RemoteViews mUpdateViews, View mPreviewView,
                                               int imageViewId) {
        if (mUpdateViews != null) {
            // clearColorFilter takes no argument and cannot be recorded through setInt, so the
            // widget gets a fully transparent tint instead, which under SRC_ATOP leaves the pixels
            // as drawn. The preview clears the filter outright.
            mUpdateViews.setInt(imageViewId, "setColorFilter", 0);
        } else if (mPreviewView != null) {
            ImageView theView = (ImageView) mPreviewView.findViewById(imageViewId);
            if (theView != null) {
                theView.clearColorFilter();
            } else {
                L.e("could not find previewView: %s for coloring", imageViewId);
            }
        }
    }

    public static void setImageBitmap(Context mContext,
                                      RemoteViews mUpdateViews, View mPreviewView,
                                      String mPackageName,
                                      String    viewId,
                                      Bitmap	  bm) {
        // The name is resolved with mPackageName, and the bitmap goes unchanged to the int-id
        // overload.
        int imageViewId = Util.getIdResource(mContext, mPackageName, viewId);
        setImageBitmap(mUpdateViews, mPreviewView, imageViewId, bm);
    }

    public static void setImageBitmap(RemoteViews mUpdateViews, View mPreviewView,
                                      int    imageViewId,
                                      Bitmap	  bm) {
        if (mUpdateViews != null) {
            // No scaling happens here, so the caller decides the bitmap's size.
            mUpdateViews.setImageViewBitmap(imageViewId, bm);
        } else if (mPreviewView != null) {
            ImageView theView = (ImageView) mPreviewView.findViewById(imageViewId);
            if (theView != null) {
                theView.setImageBitmap(bm);
            } else {
                L.e("could not find view: %s for bitmap", imageViewId);
            }
        }
    }

    public static void setTextClockColor(RemoteViews mUpdateViews, View mPreviewView,
                                         int viewId, int val) {
        // A color of 0 is treated as unset and only logs a warning, so fully transparent black can
        // never be applied. Opaque black, 0xFF000000, is nonzero and passes.
        if (val != 0) {
            if (mUpdateViews != null) {
                mUpdateViews.setTextColor(viewId, val);
            } else if (mPreviewView != null) {
                // The preview id must be a TextClock here, unlike setTextViewColor, whose TextView
                // cast also accepts a TextClock since TextClock extends TextView.
                TextClock theView = (TextClock) mPreviewView.findViewById(viewId);
                if (theView != null) {
                    theView.setTextColor(val);
                } else {
                    L.e("could not find previewView: %s for coloring", viewId);
                }
            }
        } else {
            L.w("Cannot set color, invalid: %s", val);
        }
    }

    // only applied to the preview; widget views are left unchanged
    public static void setTextClockText(RemoteViews mUpdateViews, View mPreviewView,
                                           int viewId, String val) {
        if (mUpdateViews == null && mPreviewView != null) {
            TextClock theView = (TextClock) mPreviewView.findViewById(viewId);
            if (theView != null) {
                theView.setText(val);
            } else {
                L.e("could not find previewView: %s for val: %s", viewId + "", val);
            }
        }
    }

    // only applied to the preview; widget views are left unchanged
    public static void setTypeface(RemoteViews mUpdateViews, View mPreviewView,
                                        int viewId, Typeface val) {
        if (mUpdateViews == null && mPreviewView != null) {
            // This casts to TextClock, so a plain TextView id in the preview throws instead of
            // taking the typeface.
            TextClock theView = (TextClock) mPreviewView.findViewById(viewId);
            if (theView != null) {
                theView.setTypeface(val);
            } else {
                L.e("could not find previewView: %s for val: %s", viewId + "", val);
            }
        }
    }

    public static void setTextViewText(RemoteViews mUpdateViews,
                                       View mPreviewView,
                                       int textViewId,
                                       String    val,
                                       int color) {
        // Color is applied before text. A color of 0 is refused by setTextViewColor with a
        // warning, but the text is still set.
        setTextViewColor(mUpdateViews, mPreviewView, textViewId, color);
        setTextViewText(mUpdateViews, mPreviewView, textViewId, val);
    }

    public static void setTextViewColor(RemoteViews mUpdateViews, View mPreviewView,
                                               int viewId, int val) {
        // This follows the same 0-means-unset rule as setTextClockColor. The widget path sets the
        // color without knowing the view's type, while the preview path requires a TextView.
        if (val != 0) {
            if (mUpdateViews != null) {
                mUpdateViews.setTextColor(viewId, val);
            } else if (mPreviewView != null) {
                TextView theView = (TextView) mPreviewView.findViewById(viewId);
                if (theView != null) {
                    theView.setTextColor(val);
                } else {
                    L.e("could not find previewView: %s for coloring", viewId);
                }
            }
        } else {
            L.w("Cannot set color, invalid: %s", val);
        }
    }


    public static void setTextViewText(RemoteViews mUpdateViews, View mPreviewView,
                                       int viewId, String val) {
        if (mUpdateViews != null) {
            mUpdateViews.setTextViewText(viewId, val);
        } else if (mPreviewView != null) {
            // This casts to TextView, so the id may name a TextClock or any other TextView
            // subclass.
            TextView theView = (TextView) mPreviewView.findViewById(viewId);
            if (theView != null) {
                theView.setText(val);
            } else {
                L.e("could not find previewView: %s for val: %s", viewId + "", val);
            }
        }
    }
}
