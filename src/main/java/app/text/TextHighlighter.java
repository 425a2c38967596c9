package app.text;

import java.util.regex.Pattern;

public class TextHighlighter {

  public static String highlightWord(String text, String keyword, String altKeyword) {
    // The keyword and its lowercase form are matched as plain text in one pass, so each match is
    // marked once.
    text = text.replaceAll(Pattern.quote(keyword) + "|" + Pattern.quote(keyword.toLowerCase()), "#$0");
    // An empty alternative would match between every character, so it is skipped; a null
    // alternative throws here.
    if (!"".equals(altKeyword)) {
      text = text.replaceAll(Pattern.quote(altKeyword) + "|" + Pattern.quote(altKeyword.toLowerCase()), "#$0");
    }
    return text;
  }

}
