// Stand-in for the host platform's request context: one trace id per thread.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT.get();
    }

    public String getTraceId() {
        return traceId;
    }
}
