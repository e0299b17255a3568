// Stand-in for the host platform's resource manager: gives the text as written, with its arguments put in.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }

    /** Puts the arguments into %1..%9, and in order into %s. */
    public static String loadResFormat(String text, String resourceId, String project, Object... args) {
        String result = text;
        for (int i = args.length; i >= 1; i--) {
            result = result.replace("%" + i, String.valueOf(args[i - 1]));
        }
        for (Object arg : args) {
            int at = result.indexOf("%s");
            if (at < 0) {
                break;
            }
            result = result.substring(0, at) + arg + result.substring(at + 2);
        }
        return result;
    }
}
