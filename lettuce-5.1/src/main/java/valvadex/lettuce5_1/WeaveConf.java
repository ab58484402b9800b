/*
 * Holds the Lettuce weaving settings read from Configure. They are loaded once when the class
 * initializes and again whenever ConfObserver runs, where apply is registered under the name
 * WeaveConf. The defaults are off, 10 arguments and 100 characters.
 */
package valvadex.lettuce5_1;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.CastUtil;

/** The settings of the Lettuce 5.1 weaving, from valvadex.conf. */
public class WeaveConf {
    public static boolean trace_redis_lettuce_args_enabled;
    public static int trace_redis_lettuce_args_count;
    public static int trace_redis_lettuce_args_max_length;

    static {
        apply();
        ConfObserver.add("WeaveConf", WeaveConf::apply);
    }

    /**
     * Boolean.parseBoolean treats anything but "true", in any case, as false, and a non-numeric
     * count or length becomes 0 through CastUtil.cint.
     */
    private static void apply() {
        Configure conf = Configure.getInstance();
        trace_redis_lettuce_args_enabled = Boolean.parseBoolean(conf.getValue("trace_redis_lettuce_args_enabled", "false"));
        trace_redis_lettuce_args_count = CastUtil.cint(conf.getValue("trace_redis_lettuce_args_count", "10"));
        trace_redis_lettuce_args_max_length = CastUtil.cint(conf.getValue("trace_redis_lettuce_args_max_length", "100"));
    }

    public static String cutRedisParam(String text) {
        // Text no longer than the limit comes back unchanged; with limit 100, a 150-character text
        // keeps its first 100 characters followed by "...".
        if (text == null || text.length() <= trace_redis_lettuce_args_max_length) {
            return text;
        }
        return text.substring(0, trace_redis_lettuce_args_max_length) + "...";
    }

    public static void logLettuceException(Throwable t) {
        // Reports a weaving failure through Logger instead of throwing it.
        Logger.println("LETTUCE", 10, "lettuce weaving: " + t);
    }
}
