package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class InputUtils
{
    /**
     * Gets an array of group matches within the given pattern.
     * @param pattern String to use - cannot be null.
     * @param input String to parse - cannot be null.
     * @param require true to make an exact match, or false to match a pattern.
     * @return String[] containing match data, or null if nothing was found.
     */
    public static String[] matchGroups(final String pattern, final String input, final boolean require)
    {
        try {
            Pattern compiledPattern = Pattern.compile(pattern);
            Matcher matcher = compiledPattern.matcher(input);
            // matches() tests the whole input. If it fails, find() starts over from the beginning.
            // After a full match, find() resumes past the end, so the loop runs once.
            final boolean fullLine = matcher.matches();
            if (require && !fullLine) { return null; }
            if (fullLine || matcher.find()) {
                ArrayList<String> groups = new ArrayList<>();
                do {
                    for (int i = 1; i <= matcher.groupCount(); i++) {
                        try {
                            // Groups from every match are flattened in order. A group that took no
                            // part in a match adds null.
                            groups.add(matcher.group(i));
                        }
                        catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
                while (matcher.find());

                // A pattern without groups gives an empty array, not null.
                return groups.toArray(new String[groups.size()]);
            }
        } catch (PatternSyntaxException e) {
            // allow fall through to return null below
        }

        return null;
    }

    public static void hideKeyboard(Activity activity)
    {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
