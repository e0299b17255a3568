// Stand-in for the host platform's log, on java.util.logging, with {} placeholders.
package kd.bos.logging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }

    public void info(String message, Object... args) {
        if (isInfoEnabled()) {
            logger.info(format(message, args));
        }
    }

    public void error(String message, Object... args) {
        logger.severe(format(message, args));
    }

    private static String format(String message, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = message.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(message, from, at).append(arg instanceof Object[] ? Arrays.toString((Object[]) arg) : arg);
            from = at + 2;
        }
        return text.append(message.substring(from)).toString();
    }
}
