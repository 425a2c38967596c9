// Replacement for the third-party HTML decoder: hands on to commons-text.
package thirdparty.html;

import org.apache.commons.text.StringEscapeUtils;

public final class HtmlDecoder {

    public static String decode(String html) {
        return StringEscapeUtils.unescapeHtml4(html);
    }
}
