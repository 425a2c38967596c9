package app.text;

import org.apache.commons.text.StringEscapeUtils;

public class HtmlEntities {
  // decodes the standard entities first, then the malformed variants that the feeds send
  public static String decodeEntities(String htmlText) {
    // Runs after the library decode, so these patterns only match what it left behind; replaceAll
    // takes regexes, and a leading "\\&" is a literal ampersand.
    return StringEscapeUtils
        .unescapeHtml4(htmlText)
        .replaceAll("\\&lt;", "<")
        .replaceAll("\\&;#39;", "\'")
        .replaceAll("\\#39;", "\'")
        .replaceAll("\\&;#34;", "\"")
        .replaceAll("\\&gt;", ">")
        .replaceAll("\\&apos;", "'")
        .replaceAll("\\&rquo;", "\"")
        .replaceAll("\\&lquo;", "\"")
      ;
  }
}
