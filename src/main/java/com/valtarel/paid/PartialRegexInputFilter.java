/*
 * Accepts an edit only while the field's text could still become a match for the regex given at
 * construction. Returning null keeps the typed characters; returning "" drops them.
 */
package com.valtarel.paid;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PartialRegexInputFilter implements  InputFilter{
	private Pattern pattern;

	public PartialRegexInputFilter(String regex)
	{
		pattern = Pattern.compile(regex);
		
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// The text as it would look after the edit: dest before dstart, then the new characters,
		// then dest after dend.
		String result =
				dest.subSequence(0, dstart).toString()
				+ source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length()).toString();

		Matcher matcher = pattern.matcher(result);

		// Reject only input that can no longer become a match
		if(!matcher.matches() && !matcher.hitEnd())
		{
			return "";
		}
		return null;
	}
}
