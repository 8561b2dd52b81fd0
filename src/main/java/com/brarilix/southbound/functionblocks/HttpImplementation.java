/*
 * Gives HTTP implementations one way to start a request: the connection settings of an HTTP agent
 * configuration are copied into a new HttpRequest.
 */
package com.brarilix.southbound.functionblocks;

import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;
import com.brarilix.southbound.gateway.protocol.http.HttpRequest;

public interface HttpImplementation {

    /**
     * A request to the configured device; the caller sets method, path and body.
     */
    default HttpRequest buildHttpRequest(AgentConfigurationHttp agentConfigurationHttp) {
        // Retries and insecureRequest keep their defaults of 0 and false unless the caller sets
        // them.
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setSecure(agentConfigurationHttp.getSecure());
        httpRequest.setHost(agentConfigurationHttp.getHost());
        httpRequest.setPort(agentConfigurationHttp.getPort());
        httpRequest.setFingerprint(agentConfigurationHttp.getFingerprint());
        httpRequest.setTimeout(agentConfigurationHttp.getTimeout());
        return httpRequest;
    }
}
