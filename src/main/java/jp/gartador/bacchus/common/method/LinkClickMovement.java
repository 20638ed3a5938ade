/*
 * A LinkMovementMethod variant that works out the touched character offset itself. It measures
 * glyph widths on the touched line and corrects them for leading margins and AbsoluteSizeSpan
 * sizes. On ACTION_DOWN it selects the ClickableSpan under the finger; on ACTION_UP it passes a
 * URLSpan's URL to the listener as a Uri, or otherwise calls the span's onClick. getInstance hands
 * out one shared instance, so a listener set on it applies to every TextView using that instance.
 */
package jp.gartador.bacchus.common.method;

import android.graphics.Rect;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkClickMovement extends LinkMovementMethod {

    //コールバックイベント用
    OnLinkClickListener listener = null;

    /**
     * A single static Rect shared by all callers, which is why it is used only inside a
     * synchronized block.
     */
    private static Rect tempRect = new Rect();

    private int getOffsetAtTouch(TextView tv, MotionEvent event){
        int x = (int)event.getX();
        int y = (int)event.getY();

        x -= tv.getTotalPaddingLeft();
        y -= tv.getTotalPaddingTop();

        x += tv.getScrollX();
        y += tv.getScrollY();

        Layout layout = tv.getLayout();
        int line = layout.getLineForVertical(y);
        synchronized (tempRect) {
            layout.getLineBounds(line, tempRect);
            // Touches outside the line's bounds return -1, and the caller then clears the
            // selection.
            if (!tempRect.contains(x, y)) {
                return -1;
            }
        }

        Spanned spanned = (Spanned) tv.getText();
        int lineStart = layout.getLineStart(line);
        int lineEnd = layout.getLineEnd(line);
        int lineLength = lineEnd - lineStart;

        if(lineLength==0) return -1;

        //行のスタイルデータを子要素として抜き出して調査
        Spanned s_child = (Spanned)spanned.subSequence(lineStart,lineEnd);

        int m_offset = 0;
        LeadingMarginSpan[] Margins = s_child.getSpans(0, lineLength, LeadingMarginSpan.class);
        if (Margins != null) {
            for (LeadingMarginSpan margin : Margins) {
                // The first-line margin is applied to every line.
                m_offset += margin.getLeadingMargin(true);
            }
        }
        //LeadingMarginの分だけx位置を補正する
        x -= m_offset;

        float[] widths = new float[lineLength];
        TextPaint paint = tv.getPaint();
        paint.getTextWidths(s_child, 0, lineLength, widths);

        float textSize = tv.getTextSize();

        AbsoluteSizeSpan[] absSpans = s_child.getSpans(0, lineLength, AbsoluteSizeSpan.class);
        if (absSpans != null) {
            for (AbsoluteSizeSpan span : absSpans) {
                int start = s_child.getSpanStart(span);
                int end = s_child.getSpanEnd(span);
                //倍率に変換
                float ratio = span.getSize() / textSize;
                int mi = Math.max(0, start);
                int ma = Math.min(lineLength, end);
                for (int i = mi; i < ma; i++) {
                    widths[i] *= ratio;
                }
            }
        }

        float sum = 0;
        int offset = -1;
        for(int i = 0; i<lineLength; i++){

            float w = widths[i];

            // Example: with widths 10 and 10 and x = 14, index 1 is reached with sum 10; 4 < 6, so
            // the offset is lineStart + 1. Touches beyond the line's width leave -1.
            if((sum + w) >= x){
                //x位置に近い側の文字境界をオフセットとする
                if(x-sum < (sum + w)-x){
                    offset = lineStart + i;
                } else {
                    offset = lineStart + i + 1;
                }
                break;
            }
            sum +=w;
        }
        return offset;
    }

    //シングルトン取得
    public static MovementMethod getInstance() {
        if (instance == null)
            instance = new LinkClickMovement();

        return instance;
    }

    //コールバックイベント
    public interface OnLinkClickListener {
        void onLinkClicked(TextView textView, Uri url);
    }

    //コールバックイベント
    public void setOnLinkClickListener(OnLinkClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView tv, Spannable text, MotionEvent event) {

        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int off = getOffsetAtTouch(tv,event);

            if(off==-1){
                Selection.removeSelection(text);
                return false;
            }
            ClickableSpan[] link = text.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    //ClickableSpanクリック時のイベント

                    if(link[0] instanceof URLSpan && listener!=null) {
                        Uri uri = Uri.parse(((URLSpan) link[0]).getURL());
                        listener.onLinkClicked(tv, uri);
                    }
                    else {
                        link[0].onClick(tv);
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    //ClickableSpanのあるテキストスタイルをタッチした時
                    Selection.setSelection(text,
                            text.getSpanStart(link[0]),
                            text.getSpanEnd(link[0]));
                }
                // Returns false even when a link was handled, so the TextView continues its own
                // touch processing.
                return false;
            }
        }

        return false;
    }

    private static LinkClickMovement instance;

}
