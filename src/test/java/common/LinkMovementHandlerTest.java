/*
 * Checks how LinkMovementHandler routes link clicks: hrefs with an http or https address go to
 * onUrlClick, and any other href goes to onLinkClick together with its LinkSpan. The handler is
 * set as the movement method of a TextView that holds HTML anchors. Each LinkSpan then found in
 * the text is clicked directly, with no touch events.
 */
package common;

import static org.junit.Assert.assertEquals;

import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinkMovementHandlerTest {
    @Test
    public void webAddressesGoToOnUrlClickOtherLinksToOnLinkClick() {
        final List<String> calls = new ArrayList<>();
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        // Three anchors: one https address, one http address and the relative href terms.
        view.setText(Html.fromHtml("<a href=\"https://x.vn/a\">a</a> <a href=\"http://x.vn/b\">b</a> <a href=\"terms\">c</a>"));
        view.setMovementMethod(new LinkMovementHandler(new LinkMovementHandler.LinkListener() {
            @Override
            public void onLinkClick(String link, LinkMovementHandler.LinkSpan span) {
                calls.add("link " + link + " " + span.getURL());
            }

            @Override
            public void onUrlClick(String link) {
                calls.add("url " + link);
            }
        }, view.getContext()));
        Spanned text = (Spanned) view.getText();
        // The expected list below assumes the spans come back in the same order as the anchors a,
        // b and c.
        for (LinkMovementHandler.LinkSpan span : text.getSpans(0, text.length(), LinkMovementHandler.LinkSpan.class)) {
            span.onClick(view);
        }
        // The relative link is passed both as the link string and as the span's URL.
        assertEquals("[url https://x.vn/a, url http://x.vn/b, link terms terms]", calls.toString());
    }
}
