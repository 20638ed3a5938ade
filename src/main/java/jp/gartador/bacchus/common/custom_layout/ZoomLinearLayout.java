/*
 * Applies pinch zoom and one-finger panning to this layout's first child. Each constructor
 * installs a touch listener that sets a touch mode (none, drag or zoom) from the event type and
 * passes every event to a ScaleGestureDetector, whose onScale callback here updates the shared
 * scale. The listener then clamps the translation so the zoomed content stays within bounds and
 * writes scale and translation onto the child. Scale and translation stay in fields between
 * gestures, so a later gesture continues from the last one. dispatchTouchEvent also passes every
 * event to an optional GestureDetector that is set through setGestureListener.
 */
package jp.gartador.bacchus.common.custom_layout;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;

/**
 * ピンチ/ピンチアウト対象とするLinearLayout
 * 親階層のActivityからsetGestureListenerした場合のみジェスチャーを検知する
 */
public class ZoomLinearLayout extends LinearLayout implements ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Set by the touch listener from each event type; only DRAG and ZOOM cause the transform to be
     * applied.
     */
    private TouchMode mode = TouchMode.NONE;
    /**
     * Current zoom factor, kept by onScale within 1 to 4.
     */
    private float scale = 1.0f;
    /**
     * Last factor accepted by onScale; 0 means no previous factor, so the next one is always
     * accepted.
     */
    private float lastScaleFactor = 0;

    /**
     * Touch point minus translation at drag start, so that on a move the translation is simply the
     * current point minus this value.
     */
    private float dragStartX = 0;
    private float dragStartY = 0;
    private float translateX = 0;
    private float translateY = 0;

    /**
     * Translation at the last finger release, used as the starting offset of the next drag.
     */
    private float savedTranslateX = 0;
    private float savedTranslateY = 0;

    /**
     * Stays null until setGestureListener is called; while null, dispatchTouchEvent skips it.
     */
    private GestureDetector gestureDetector = null;

    //コンストラクタ
    public ZoomLinearLayout (Context context) {
        super(context);
        setupTouchListener(context);
    }

    public ZoomLinearLayout (Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTouchListener(context);
    }

    public ZoomLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupTouchListener(context);
    }

    /**
     * タッチ操作の状態（なし/ドラッグ/ズーム）
     */
    private enum TouchMode {
        NONE,
        DRAG,
        ZOOM
    }

    /**
     * イベント取得時の拡大縮小
     */
    private void applyTransform() {
        // Needs at least one child: with none, getChildAt(0) returns null and the setters fail.
        View v = getContentView();
        v.setScaleX(scale);
        v.setScaleY(scale);
        v.setTranslationX(translateX);
        v.setTranslationY(translateY);
    }

    private View getContentView() {
        return getChildAt(0);
    }

    /**
     * 任意のgestureListenerをセットする
     * @param activity
     * @param listener
     */
    public void setGestureListener(Activity activity, GestureDetector.SimpleOnGestureListener listener) {
        gestureDetector = new GestureDetector(activity, listener);
    }

    public void setupTouchListener(Context context) {
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(context, this);

        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Masking removes the pointer index bits, so POINTER_DOWN and POINTER_UP match
                // whichever finger caused them.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    // タッチ押下時
                    case MotionEvent.ACTION_DOWN:
                        // スケール状態の場合
                        if (scale > 1f) {
                            // At scale 1 no drag starts. Example: saved translation 50 and touch
                            // at 200 give dragStart 150, so moving to 220 yields translation 70.
                            mode = TouchMode.DRAG;
                            dragStartX = event.getX() - savedTranslateX;
                            dragStartY = event.getY() - savedTranslateY;
                        }
                        break;

                    // タッチ解放時
                    case MotionEvent.ACTION_UP:
                        mode = TouchMode.NONE;
                        savedTranslateX = translateX;
                        savedTranslateY = translateY;
                        break;

                    // タッチ開始（マルチタッチタイミング）
                    case MotionEvent.ACTION_POINTER_DOWN:
                        mode = TouchMode.ZOOM;
                        break;

                    //　タッチ終了（マルチタッチタイミング）
                    case MotionEvent.ACTION_POINTER_UP:
                        mode = TouchMode.DRAG;
                        // Picks the finger that stays down (0 if finger 0 did not lift, else 1)
                        // and rebases the drag on it, so the content does not jump.
                        int remainingIndex = event.getActionIndex() == 0 ? 1 : 0;
                        dragStartX = event.getX(remainingIndex) - translateX;
                        dragStartY = event.getY(remainingIndex) - translateY;
                        break;

                    //　タッチ中
                    case MotionEvent.ACTION_MOVE:
                        if (mode == TouchMode.DRAG) {
                            translateX = event.getX() - dragStartX;
                            translateY = event.getY() - dragStartY;
                        }
                        break;

                    default:
                        break;
                }

                // Runs after the mode update on every event, so onScale may change scale before
                // the clamping below.
                scaleDetector.onTouchEvent(event);

                if (((mode == TouchMode.DRAG && scale >= 1f) || mode == TouchMode.ZOOM) && getParent() != null) {
                    // 子のイベントを優先
                    getParent().requestDisallowInterceptTouchEvent(true);

                    // Equals size × (scale − 1) / 2. Example: width 400 at scale 2 gives 200,
                    // which lets the scaled content's edge reach the view edge with the default
                    // centre pivot. At scale 1 the limit is 0, which resets the pan.
                    float maxTranslateX = ((getContentView().getWidth() - (getContentView().getWidth() / scale)) / 2) * scale;
                    float maxTranslateY = ((getContentView().getHeight() - (getContentView().getHeight() / scale)) / 2) * scale;

                    translateX = Math.min(Math.max(translateX, -maxTranslateX), maxTranslateX);
                    translateY = Math.min(Math.max(translateY, -maxTranslateY), maxTranslateY);

                    // 拡大縮小・移動を反映
                    applyTransform();
                }
                // Consuming every event keeps the following MOVE and UP events coming to this
                // listener.
                return true;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            // The detector sees each event before normal dispatch. Its result is ignored, so it
            // never consumes an event.
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        // A factor whose sign differs from the previous one is dropped and the memory reset.
        // Example: scale 3.5 × 1.2 = 4.2, which is clamped to 4.
        if (lastScaleFactor == 0 || (Math.signum(scaleFactor) == Math.signum(lastScaleFactor))) {
            scale *= scaleFactor;
            scale = Math.max(1f, Math.min(scale, 4f));
            lastScaleFactor = scaleFactor;
        } else {
            lastScaleFactor = 0;
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector go on to deliver onScale calls.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

}
