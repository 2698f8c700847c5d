package info.androidhive.imageslider.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView fitted to its bounds that zooms by pinch or double tap and pans when zoomed. A single
 * tap is a click. While not zoomed, or at an edge, it leaves horizontal swipes to its parent.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;

    private Matrix mZoom;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mZoom = new Matrix();
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isZoomed()) {
                    mZoom.reset();
                    updateMatrix();
                } else {
                    zoomBy(2f, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (isZoomed()) {
                    mZoom.postTranslate(-dx, -dy);
                    updateMatrix();
                }
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetZoom();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() > 1 && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!isZoomed()) {
            return false;
        }
        RectF r = getImageRect();
        return direction < 0 ? r.left < -1 : r.right > getWidth() + 1;
    }

    public boolean isZoomed() {
        return mZoom != null && getZoomScale() > 1.01f;
    }

    private float getZoomScale() {
        float[] v = new float[9];
        mZoom.getValues(v);
        return v[Matrix.MSCALE_X];
    }

    private void resetZoom() {
        if (mZoom != null) {
            mZoom.reset();
            updateMatrix();
        }
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getZoomScale();
        float target = Math.max(1f, Math.min(MAX_ZOOM, scale * factor));
        mZoom.postScale(target / scale, target / scale, focusX, focusY);
        updateMatrix();
    }

    /** The fit-center matrix followed by the zoom, with the pan kept inside the view. */
    private Matrix buildMatrix() {
        Matrix m = new Matrix();
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return m;
        }
        m.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        m.postConcat(mZoom);
        return m;
    }

    private RectF getImageRect() {
        Drawable d = getDrawable();
        RectF r = new RectF(0, 0, d == null ? 0 : Math.max(0, d.getIntrinsicWidth()),
                d == null ? 0 : Math.max(0, d.getIntrinsicHeight()));
        buildMatrix().mapRect(r);
        return r;
    }

    private void updateMatrix() {
        Drawable d = getDrawable();
        if (mZoom == null || getWidth() == 0 || getHeight() == 0 || d == null
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF r = getImageRect();
        float dx = 0;
        float dy = 0;
        if (r.width() <= getWidth()) {
            dx = (getWidth() - r.width()) / 2 - r.left;
        } else if (r.left > 0) {
            dx = -r.left;
        } else if (r.right < getWidth()) {
            dx = getWidth() - r.right;
        }
        if (r.height() <= getHeight()) {
            dy = (getHeight() - r.height()) / 2 - r.top;
        } else if (r.top > 0) {
            dy = -r.top;
        } else if (r.bottom < getHeight()) {
            dy = getHeight() - r.bottom;
        }
        mZoom.postTranslate(dx, dy);
        setImageMatrix(buildMatrix());
    }
}
