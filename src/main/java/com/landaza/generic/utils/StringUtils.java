package com.landaza.generic.utils;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.text.Normalizer;

/**
 * The type String utils.
 */
public class StringUtils {

	/**
	 * Gets spannable string.
	 *
	 * @param context      the context
	 * @param strTested    the str tested
	 * @param strReference the str reference
	 * @param wordToFind   the word to find
	 * @param colorFound   the color found
	 * @param colorNF      the color nf
	 * @return the spannable string
	 */
	public static SpannableString getSpannableStringNew(final Context context, final String strTested, final String strReference, final String wordToFind, @ColorRes int colorFound, @ColorRes int colorNF) {
		SpannableString ss;

		if (!wordToFind.equals("") && strReference.contains(wordToFind)) {
			ss = new SpannableString(strTested);
			ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorFound)), strReference.indexOf(wordToFind), strReference.indexOf(wordToFind) + wordToFind.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			ss = new SpannableString(strTested);
			ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorNF)), 0, strTested.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ss;
	}

	/**
	 * Remove diacritical marks string.
	 *
	 * @param strText the str text
	 * @return the string
	 */
	public static String removeDiacriticalMarks(final String strText) {
		return Normalizer.normalize(strText, Normalizer.Form.NFD)
				.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	/**
	 * Is empty boolean.
	 *
	 * @param inputString the input string
	 * @return the boolean
	 */
	public static boolean isEmpty(final String inputString) {
		return inputString == null || inputString.trim().isEmpty();
	}
	
	/**
	 * Returns if a string is a valid JSON
	 *
	 * @param gson a gson instance for testing the validity
	 * @param json the string to test
	 * @return boolean if the parameter is a valid JSON
	 */
	public static boolean isJSONValid(Gson gson, String json) {
		try {
			gson.fromJson(json, Object.class);
			return true;
		} catch (JsonSyntaxException ex) {
			return false;
		}
	}
}
