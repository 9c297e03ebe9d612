package common;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Hands a tapped link to a LinkListener instead of opening it: a web address (http or https) to
 * onUrlClick, any other target to onLinkClick.
 */
public class LinkMovementHandler extends LinkMovementMethod {
    public interface LinkListener {
        void onLinkClick(String link, LinkSpan span);

        void onUrlClick(String link);
    }

    /** The tapped link, with its target. */
    public static class LinkSpan extends URLSpan {
        public LinkSpan(String url) {
            super(url);
        }
    }

    private final LinkListener listener;
    public LinkMovementHandler(LinkListener listener, Context context) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(widget, buffer, event);
        }
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        URLSpan[] spans = buffer.getSpans(offset, offset, URLSpan.class);
        if (spans.length == 0) {
            return super.onTouchEvent(widget, buffer, event);
        }
        String link = spans[0].getURL();
        if (link.startsWith("http://") || link.startsWith("https://")) {
            listener.onUrlClick(link);
        } else {
            listener.onLinkClick(link, new LinkSpan(link));
        }
        return true;
    }
}
