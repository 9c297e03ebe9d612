package common;

import android.content.Context;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Hands a tapped link to a LinkListener instead of opening it: a web address (http or https) to
 * onUrlClick, any other target to onLinkClick. The text's links become LinkSpans when the
 * TextView takes this movement method.
 */
public class LinkMovementHandler extends LinkMovementMethod {
    public interface LinkListener {
        void onLinkClick(String link, LinkSpan span);

        void onUrlClick(String link);
    }

    /** A link whose click goes to the listener. */
    public class LinkSpan extends URLSpan {
        public LinkSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            String link = getURL();
            if (link.startsWith("http://") || link.startsWith("https://")) {
                listener.onUrlClick(link);
            } else {
                listener.onLinkClick(link, this);
            }
        }
    }

    private final LinkListener listener;

    public LinkMovementHandler(LinkListener listener, Context context) {
        this.listener = listener;
    }

    @Override
    public void initialize(TextView widget, Spannable text) {
        super.initialize(widget, text);
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            if (!(span instanceof LinkSpan)) {
                text.setSpan(new LinkSpan(span.getURL()), text.getSpanStart(span), text.getSpanEnd(span),
                        text.getSpanFlags(span));
                text.removeSpan(span);
            }
        }
    }
}
