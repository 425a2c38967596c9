package app.core.text;

import android.util.Patterns;

public class StringTruncator
{
	/** Length that truncate(text) keeps, enough for a screen title. */
	public static final int DEFAULT_LENGTH = 30;

	public static String truncate(String text)
	{
		return truncate(text, DEFAULT_LENGTH);
	}

	/** Keeps the first length characters; shorter text is returned as it is. */
	public static String truncate(String text, int length)
	{
		// Null comes back as null; a negative length makes substring throw.
		if (text == null || text.length() <= length)
			return text;

		// For example, "abcdef" with length 3 gives "abc". Length counts UTF-16 chars.
		return text.substring(0, length);
	}

	public static boolean isValidEmail(String text)
	{
		return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
	}

	public static boolean isValidUrl(String text)
	{
		return text != null && Patterns.WEB_URL.matcher(text).matches();
	}
}
