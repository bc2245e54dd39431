/*
 * Wraps Android Log for one tag and builds a "[a,b] " prefix from the constructor's prefixes. The
 * constructor finds the lowest level that Log.isLoggable accepts for the tag. debug checks that
 * level, while error always logs. Arguments go through String.format in the US locale only when
 * some are given.
 */
package logging;

import android.util.Log;

import com.google.android.gms.common.internal.GmsLogger;

import java.util.Locale;

/**
 *
 * TaggedLogger fronts the Android {@link Log} facility to provide tag formatting, automatic
 * filtering of unwanted log levels, and log message parameterization.
 *
 */
public class TaggedLogger {

    private final String tag;
    private final String prefix;
    private final GmsLogger tagLogger;
    private final int logLevel;

    public TaggedLogger(String tag, String... prefixes) {
        String p;
        if (prefixes.length == 0)
            p = "";
        else {
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            for (String s : prefixes) {
                // The builder starts at length 1 with '[', so commas come only after content;
                // "a","b" gives "[a,b] ", while an empty first prefix gives "[b] ".
                if (sb.length() > 1)
                    sb.append(",");
                sb.append(s);
            }
            sb.append("] ");
            p = sb.toString();
        }
        prefix = p;
        this.tag = tag;
        tagLogger = new GmsLogger(tag);
        int lgLvl = Log.VERBOSE;
        // The scan starts at VERBOSE and stops at the first accepted level; if none is accepted,
        // it ends at ASSERT + 1 and isLoggable is false for every level.
        while (lgLvl <= Log.ASSERT) {
            if (Log.isLoggable(this.tag, lgLvl))
                break;
            lgLvl++;
        }
        logLevel = lgLvl;
    }

    public void debug(String format, Object... args) {
        if (!isLoggable(Log.DEBUG))
            return;
        Log.d(tag, formatMessage(format, args));
    }

    public void error(String format, Object... args) {
        Log.e(tag, formatMessage(format, args));
    }

    protected String formatMessage(String format, Object... args) {
        String msg = format;
        // Without arguments the text is not formatted, so a literal % is kept as written.
        if (args != null && args.length > 0) {
            msg = String.format(Locale.US, format, args);
        }
        return prefix.concat(msg);
    }

    public boolean isLoggable(int level) {
        return logLevel <= level;
    }
}
