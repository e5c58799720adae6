/*
 * Process context for server-side runs. Besides the macros and input repository locations copied
 * from another context, it carries the caller's authentication object, a session id and a
 * StreamWriter that result batches are pushed through while the process runs. A nested run builds
 * its context from the parent's, so the three objects are shared by reference at every depth.
 */
package com.elnoza.singularity.server;

import com.elnoza.objects.server.WebAuthenticationObject;
import com.elnoza.singularity.io.StreamWriter;
import com.rapidminer.ProcessContext;
import com.rapidminer.operator.IOObject;

public class ServerProcessContext extends ProcessContext {

    private static final long serialVersionUID = 3825724202292434934L;
    private WebAuthenticationObject authenticationObject;

    private StreamWriter streamWriter;
    private String sessionId;

    /**
     * Copies only the macros and input locations from the given context; its output locations are
     * not taken over.
     */
    public ServerProcessContext(ProcessContext context, WebAuthenticationObject authenticationObject, String sessionId, StreamWriter streamWriter) {
        setMacros(context.getMacros());
        setInputRepositoryLocations(context.getInputRepositoryLocations());
        this.authenticationObject = authenticationObject;
        this.streamWriter = streamWriter;
        this.sessionId = sessionId;
    }

    /**
     * Context for a nested process: macros and input locations come from the child, while the
     * authentication object, session id and stream writer are shared with the parent.
     */
    public ServerProcessContext(ServerProcessContext parentContext, ProcessContext childContext) {
        // The parent's private fields are read directly, so a nested context reuses the very same
        // writer and authentication instances as its parent.
        setMacros(childContext.getMacros());
        setInputRepositoryLocations(childContext.getInputRepositoryLocations());
        this.authenticationObject = parentContext.authenticationObject;
        this.streamWriter = parentContext.streamWriter;
        this.sessionId = parentContext.sessionId;
    }

    public WebAuthenticationObject getAuthenticationObject() {
        return authenticationObject;
    }

    /**
     * Hands each batch straight to the shared writer. Nothing is buffered here, so batches reach
     * the writer in call order.
     */
    public void streamResultBatch(IOObject data) {
        streamWriter.write(data);
    }

    public String getSessionId() {
        return sessionId;
    }
}
