// Stand-in for the host platform's log factory, on java.util.logging.
package kd.bos.logging;

public class LogFactory {

    static {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s %3$s: %5$s%6$s%n");
        }
    }

    public static Log getLog(Class<?> type) {
        return new Log(java.util.logging.Logger.getLogger(type.getName()));
    }
}
