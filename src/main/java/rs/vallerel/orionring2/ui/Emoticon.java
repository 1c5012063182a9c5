/*
 * Turns typed emoticons and colon-wrapped keywords in text into inline drawables by laying
 * ImageSpans over the matching characters. A static table maps each literal pattern to a drawable
 * resource and is filled once when the class loads. addSmiles scans a Spannable against every
 * pattern and adds spans. getSmiledText wraps a plain CharSequence in a new Spannable and runs
 * addSmiles on it.
 */
package rs.vallerel.orionring2.ui;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rs.vallerel.orionring2.R;

public class Emoticon {
	/**
	 * Shared factory used by getSmiledText to build a Spannable from any CharSequence.
	 */
	private static final Spannable.Factory spannableFactory = Spannable.Factory
			.getInstance();

	/**
	 * Pattern does not override equals, so each compiled pattern is its own key, even when two
	 * keys map to the same drawable. HashMap gives no iteration order, so addSmiles must not
	 * depend on which pattern runs first.
	 */
	private static final Map<Pattern, Integer> emoticons = new HashMap<Pattern, Integer>();

	private static void addPattern(Map<Pattern, Integer> map, String smile,
			int resource) {
		// Pattern.quote makes the text match literally, so characters such as ')', '*', '.', '^'
		// and '|' are not treated as regex syntax.
		map.put(Pattern.compile(Pattern.quote(smile)), resource);
	}

	// @formatter:off
	static {
		// Several spellings share one drawable, for example ":)" and ":-)". Shorter forms often
		// sit inside longer ones, as ":)" does in "O:)"; addSmiles resolves those overlaps.
		addPattern(emoticons, ":)", R.drawable.emoji_263a);
		addPattern(emoticons, ":-)", R.drawable.emoji_263a);
		addPattern(emoticons, ":(", R.drawable.emoji_1f61e);
		addPattern(emoticons, ":-(", R.drawable.emoji_1f61e);
		addPattern(emoticons, ":'(", R.drawable.emoji_1f622);
		addPattern(emoticons, ":-P", R.drawable.emoji_1f61d);
		addPattern(emoticons, ":P", R.drawable.emoji_1f61d);
		addPattern(emoticons, ";-P", R.drawable.emoji_1f61c);
		addPattern(emoticons, ";P", R.drawable.emoji_1f61c);
		addPattern(emoticons, ";-)", R.drawable.emoji_1f609);
		addPattern(emoticons, ";)", R.drawable.emoji_1f609);
		addPattern(emoticons, ":-D", R.drawable.emoji_1f603);
		addPattern(emoticons, ":D", R.drawable.emoji_1f603);
		addPattern(emoticons, ":'D", R.drawable.emoji_1f602);
		addPattern(emoticons, "8-)", R.drawable.emoji_1f60e);
		addPattern(emoticons, "8)", R.drawable.emoji_1f60e);
		addPattern(emoticons, "O:)", R.drawable.emoji_1f607);
		addPattern(emoticons, "O:-)", R.drawable.emoji_1f607);
		addPattern(emoticons, "3:)", R.drawable.emoji_1f608);
		addPattern(emoticons, "3:-)", R.drawable.emoji_1f608);
		addPattern(emoticons, ":-*", R.drawable.emoji_1f618);
		addPattern(emoticons, ":*", R.drawable.emoji_1f618);
		addPattern(emoticons, ":-/", R.drawable.emoji_1f615);
		// The leading space is part of the literal, so this form matches only when a space comes
		// right before ":/", and that space is covered by the image.
		addPattern(emoticons, " :/", R.drawable.emoji_1f615);
		// The Java escape makes this the three characters ":-\".
		addPattern(emoticons, ":-\\", R.drawable.emoji_1f615);
		addPattern(emoticons, ":\\", R.drawable.emoji_1f615);
		addPattern(emoticons, ":-O", R.drawable.emoji_1f627);
		addPattern(emoticons, ":O", R.drawable.emoji_1f627);
		addPattern(emoticons, ":-@", R.drawable.emoji_1f621);
		addPattern(emoticons, ":@", R.drawable.emoji_1f621);
		addPattern(emoticons, ":|", R.drawable.emoji_1f610);
		addPattern(emoticons, "-.-", R.drawable.emoji_1f611);
		addPattern(emoticons, "-_-", R.drawable.emoji_1f611);
		addPattern(emoticons, ">.<", R.drawable.emoji_1f623);
		addPattern(emoticons, ">_<", R.drawable.emoji_1f623);
		addPattern(emoticons, "O.O", R.drawable.emoji_1f633);
		addPattern(emoticons, "o.O", R.drawable.emoji_1f633);
		addPattern(emoticons, "O.o", R.drawable.emoji_1f633);
		addPattern(emoticons, "<3", R.drawable.emoji_2764);
		addPattern(emoticons, "^_^", R.drawable.emoji_1f60a);
		addPattern(emoticons, "X.X", R.drawable.emoji_1f632);
		//custom
		addPattern(emoticons, ":volim:", R.drawable.emoji_1f60d);
		addPattern(emoticons, ":placem:", R.drawable.emoji_1f62d);
		addPattern(emoticons, ":omg:", R.drawable.emoji_1f631);
		addPattern(emoticons, ":hehehe:", R.drawable.emoji_1f605);
		addPattern(emoticons, ":jezik:", R.drawable.emoji_1f61b);
		addPattern(emoticons, ":chill:", R.drawable.emoji_1f60f);
		addPattern(emoticons, ":spavam:", R.drawable.emoji_1f634);
		addPattern(emoticons, ":bezreci:", R.drawable.emoji_1f636);
		addPattern(emoticons, ":poop:", R.drawable.emoji_1f4a9);
		addPattern(emoticons, ":kartica:", R.drawable.emoji_1f4b3);
		addPattern(emoticons, ":eur:", R.drawable.emoji_1f4b6);
		addPattern(emoticons, ":komp:", R.drawable.emoji_1f4bb);
		addPattern(emoticons, ":kamera:", R.drawable.emoji_1f4f7);
		addPattern(emoticons, ":tv:", R.drawable.emoji_1f4fa);
		addPattern(emoticons, ":bicikl:", R.drawable.emoji_1f6b4);
		addPattern(emoticons, ":nudle:", R.drawable.emoji_1f35c);
		addPattern(emoticons, ":pomfrit:", R.drawable.emoji_1f35f);
		addPattern(emoticons, ":cokolada:", R.drawable.emoji_1f36b);
		addPattern(emoticons, ":pivo:", R.drawable.emoji_1f37a);
		addPattern(emoticons, ":ziveli:", R.drawable.emoji_1f37b);
		addPattern(emoticons, ":voz:", R.drawable.emoji_1f68a);
		addPattern(emoticons, ":bus:", R.drawable.emoji_1f68d);
		addPattern(emoticons, ":traktor:", R.drawable.emoji_1f69c);
		addPattern(emoticons, ":cool:", R.drawable.emoji_1f192);
		addPattern(emoticons, ":ok:", R.drawable.emoji_1f197);
		addPattern(emoticons, ":kisobran:", R.drawable.emoji_1f302);
		addPattern(emoticons, ":krofna:", R.drawable.emoji_1f369);
		addPattern(emoticons, ":jdm:", R.drawable.emoji_1f530);
		addPattern(emoticons, ":taxi:", R.drawable.emoji_1f695);
		addPattern(emoticons, ":taksi:", R.drawable.emoji_1f695);
		addPattern(emoticons, ":auto:", R.drawable.emoji_1f697);
		addPattern(emoticons, ":kola:", R.drawable.emoji_1f697);
		addPattern(emoticons, ":avion:", R.drawable.emoji_2708);
		addPattern(emoticons, ":letim:", R.drawable.emoji_2708);
		addPattern(emoticons, ":slanna:", R.drawable.emoji_custom_001);
		addPattern(emoticons, ":slannca:", R.drawable.emoji_custom_001);
	}

	// @formatter:on

	/**
	 * Adds ImageSpans to a Spannable to replace textual emoticons like :) with
	 * a graphical version.
	 * 
	 * @param spannable
	 *            A Spannable with emoticons in it (may be empty).
	 * @return true if at least one ImageSpan was added.
	 */
	public static boolean addSmiles(Context context, Spannable spannable) {
		// Becomes true the first time any span is added; it is not reset if that span is later
		// removed by a longer match.
		boolean addedSmile=false;
		for (Map.Entry<Pattern, Integer> entry : emoticons.entrySet()) {
			// Setting spans does not change the characters, so the matcher stays valid while spans
			// are added during the loop.
			Matcher matcher = entry.getKey().matcher(spannable);
			while (matcher.find()) {
				boolean set = true;
				// Looks at image spans that overlap this match. Spans lying wholly inside it are
				// removed so the longer emoticon wins. For example, a ":)" span at [1,3] is
				// replaced when "O:)" matches [0,3]. A span reaching outside the match means a
				// longer emoticon already owns these characters, so this match is skipped.
				for (ImageSpan span : spannable.getSpans(matcher.start(),
						matcher.end(), ImageSpan.class))
					if (spannable.getSpanStart(span) >= matcher.start()
							&& spannable.getSpanEnd(span) <= matcher.end())
						spannable.removeSpan(span);
					else {
						set = false;
						break;
					}
				if (set) {
					addedSmile=true;
					// EXCLUSIVE_EXCLUSIVE keeps text typed later at either edge out of the image
					// span.
					spannable.setSpan(new ImageSpan(context, entry.getValue()),
							matcher.start(), matcher.end(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return addedSmile;
	}

	/**
	 * Replaces emoticons in message with icons.
	 * 
	 * @return A Spannable for a TextView.
	 */
	public static Spannable getSmiledText(Context context, CharSequence messageText) {
		// The factory builds a new Spannable from messageText, and the spans are added to that new
		// object.
		Spannable spannable = spannableFactory.newSpannable(messageText);
		// The boolean result is dropped; the Spannable is returned whether or not anything was
		// replaced.
		addSmiles(context, spannable);
		return spannable;
	}
}
