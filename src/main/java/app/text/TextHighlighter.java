package app.text;

public class TextHighlighter {

  public static String highlightWord(String text, String keyword, String altKeyword) {
    // Keyword is used as a regex, so special characters change the match; the lowercase pass can
    // prefix an all-lowercase keyword twice.
    text = text.replaceAll(keyword, "#" + keyword).replaceAll(keyword.toLowerCase(), "#" + keyword.toLowerCase());
    // An empty alternative would match between every character, so it is skipped; a null
    // alternative throws here.
    if (!"".equals(altKeyword)) {
      text = text.replaceAll(altKeyword, "#" + altKeyword).replaceAll(altKeyword.toLowerCase(), "#" + altKeyword.toLowerCase());
    }
    return text;
  }

}
