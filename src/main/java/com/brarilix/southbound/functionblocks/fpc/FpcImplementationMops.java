/*
 * Handles the password change flow for agents using "httpmops" or "httpjson-rpc". Each call posts
 * a login or password change request through the ProtocolGatewayAdapter and interprets the HTTP
 * status and the body text. supportsFeature logs in with the agent's own credentials and reports
 * whether the device answers with a password change request. getData logs in with built-in default
 * credentials and yields an empty FpcDto only when that login is answered with a change request.
 * setData posts the new password and succeeds only when the reply contains the confirmation
 * element. An agent of type MOPS gets XML bodies, and any other type gets JSON.
 */
package com.brarilix.southbound.functionblocks.fpc;

import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.ProtocolGatewayAdapter;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.functionblocks.HttpImplementation;
import com.brarilix.southbound.functionblocks.model.AgentConfiguration;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;
import com.brarilix.southbound.gateway.protocol.http.HttpRequest;
import com.brarilix.southbound.gateway.protocol.http.HttpResponse;

import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.mops.AuthenticatorFactory;
import hmi.network.mops.MopsAuthenticator;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component
public class FpcImplementationMops implements FpcImplementation, HttpImplementation {

    private static final String PWCHANGE_PATH = "/mops_changePassword";
    private static final String LOGIN_PATH = "/mops_login";

    /**
     * These markers are searched for as plain substrings of the response body. The first marks a
     * device asking for a password change, and the second confirms a completed change.
     */
    private static final String PWCHANGE_REQUEST_ELEMENT = "pwchange-request";
    private static final String PWCHANGE_OK_ELEMENT = "pwchange-ok";
    /**
     * The default credentials are used only by getData, which picks the password according to the
     * agent's vendor.
     */
    private static final String DEVICE_DEFAULT_USERNAME  = "admin";
    private static final String DEVICE_DEFAULT_PASSWORD = "private";
    private static final String ABB_DEVICE_DEFAULT_PASSWORD = "abbadmin";

    /**
     * Both authenticators are built once per instance. xmlAuth serves MOPS agents and jsonAuth
     * serves every other type, chosen in each method by the same isMops flag.
     */
    private MopsAuthenticator xmlAuth =
            AuthenticatorFactory.getAuthenticator(AuthenticatorFactory.Format.XML, new XmlJavaDocHelper());
    private MopsAuthenticator jsonAuth =
            AuthenticatorFactory.getAuthenticator(AuthenticatorFactory.Format.JSON, new XmlJavaDocHelper());

    private final ProtocolGatewayAdapter pga;

    public FpcImplementationMops(@Autowired ProtocolGatewayAdapter pga) {
        this.pga = pga;
    }

    @Override
    public String[] getProtocols() {
        return new String[]{"httpmops", "httpjson-rpc"};
    }

    @Override
    public Mono<Boolean> supportsFeature(AgentConfiguration agentConfiguration) {
        // the agent config should contain a valid username and password
        AgentConfigurationHttp agentConfigHttp = (AgentConfigurationHttp) agentConfiguration;

        HttpRequest httpRequest = buildHttpLoginRequest(agentConfigHttp);

        return pga.processMono(httpRequest, HttpResponse.class)
                .flatMap(response -> {
                    // The order of checks matters. A 404 means there is no login endpoint, so the
                    // feature is unsupported. Any 2xx means the current credentials were accepted,
                    // so the result is false.
                    if (HttpStatus.NOT_FOUND.equals(response.getStatus()))
                        return Mono.error(new SouthboundException("fpc is not supported", ErrorKey.NOT_SUPPORTED));

                    if (response.getStatus().is2xxSuccessful())
                        return Mono.just(false);

                    // A 401 without a body is treated as plain wrong credentials. A 401 with a
                    // body yields true only if the body contains the change request element.
                    if (HttpStatus.UNAUTHORIZED.equals(response.getStatus()) && response.getBody() == null)
                        return Mono.error(new SouthboundException(ErrorKey.UNAUTHORIZED));

                    if (HttpStatus.UNAUTHORIZED.equals(response.getStatus()))
                        return Mono.just(response.getBody().contains(PWCHANGE_REQUEST_ELEMENT));

                    // Any other status, for example 500, is reported as NOT_SUPPORTED with the
                    // status in the message.
                    return Mono.error(new SouthboundException("http status is " + response.getStatus(), ErrorKey.NOT_SUPPORTED));
                });
    }

    private static String getMediaType(boolean isMops) {
        if (isMops)
            return MediaType.APPLICATION_XML_VALUE;

        return MediaType.APPLICATION_JSON_VALUE;
    }

    private String buildLoginRequest(AgentConfigurationHttp agentConfigHttp, boolean isMops) {
        if (isMops)
            return xmlAuth.buildLogin(agentConfigHttp.getUsername(), agentConfigHttp.getPassword(), "webif", null);
        return jsonAuth.buildLogin(agentConfigHttp.getUsername(), agentConfigHttp.getPassword(), "webif", null);
    }

    @Override
    public Mono<FpcDto> getData(AgentConfiguration agentConfiguration) {
        // The login uses a new AgentConfigurationHttp built from the given one, and the default
        // credentials are set on that new object rather than on the argument.
        AgentConfigurationHttp tempAgent = new AgentConfigurationHttp((AgentConfigurationHttp) agentConfiguration);
        // Agents of the one vendor checked here get their own default password. Every other
        // vendor, including a null vendor, gets the common one, because equals on the constant
        // returns false for null.
        tempAgent.setCredentials(DEVICE_DEFAULT_USERNAME, AgentConfigurationHttp.Vendor.ABB.equals(tempAgent.getVendor())
                ? ABB_DEVICE_DEFAULT_PASSWORD : DEVICE_DEFAULT_PASSWORD);

        HttpRequest httpRequest = buildHttpLoginRequest(tempAgent);

        return pga.processMono(httpRequest, HttpResponse.class)
                .flatMap(response -> {
                    // Only a 401 whose body contains the change request element yields an FpcDto.
                    // The body is null-checked here, whereas supportsFeature handles a null body
                    // in an earlier branch.
                    if (HttpStatus.UNAUTHORIZED.equals(response.getStatus())) {
                        if (Objects.nonNull(response.getBody()) && response.getBody().contains(PWCHANGE_REQUEST_ELEMENT))
                            return Mono.just(new FpcDto());

                        // A 401 without the change request element is reported as FAILED rather
                        // than NOT_SUPPORTED.
                        return Mono.error(new SouthboundException("The device doesn't need FPC", ErrorKey.FAILED));
                    }

                    // Every status other than 401 is an error here, including any 2xx, so a device
                    // that accepts the default login outright is reported as NOT_SUPPORTED.
                    return Mono.error(new SouthboundException("http status is " + response.getStatus(), ErrorKey.NOT_SUPPORTED));
                });
    }

    /**
     * Shared by supportsFeature and getData. It builds on the base request from buildHttpRequest
     * and makes it a POST to the login path, with a media type and body matching the agent type
     * and one retry.
     */
    private HttpRequest buildHttpLoginRequest(AgentConfigurationHttp agentConfigurationHttp) {
        boolean isMops = AgentConfigurationHttp.Type.MOPS.equals(agentConfigurationHttp.getType());
        HttpRequest httpRequest = buildHttpRequest(agentConfigurationHttp);

        httpRequest.setMethod(HttpMethod.POST);
        httpRequest.setPath(LOGIN_PATH);
        httpRequest.setMediaType(getMediaType(isMops));
        httpRequest.setBody(buildLoginRequest(agentConfigurationHttp, isMops));
        httpRequest.setRetries(1);

        return httpRequest;
    }

    @Override
    public Mono<Void> setData(AgentConfiguration agentConfiguration, FpcDto data) {
        // The MOPS check decides both the media type and which authenticator writes the body, so
        // the two always agree.
        boolean isMops = AgentConfigurationHttp.Type.MOPS.equals(((AgentConfigurationHttp) agentConfiguration).getType());

        HttpRequest httpRequest = buildHttpRequest((AgentConfigurationHttp) agentConfiguration);
        // do we really want to retry this after a failed auth?
        httpRequest.setRetries(2);
        httpRequest.setMethod(HttpMethod.POST);
        httpRequest.setPath(PWCHANGE_PATH);
        httpRequest.setMediaType(getMediaType(isMops));
        // The body carries the agent's current username and password together with the new
        // password taken from the DTO.
        httpRequest.setBody(buildPwChange(isMops, (AgentConfigurationHttp) agentConfiguration, data));

        return pga.processMono(httpRequest, HttpResponse.class)
                .flatMap(response -> {
                    if(HttpStatus.NOT_FOUND.equals(response.getStatus()))
                        return Mono.error(new SouthboundException("fpc is not supported", ErrorKey.NOT_SUPPORTED));

                    if(HttpStatus.UNAUTHORIZED.equals(response.getStatus()))
                        return Mono.error(new SouthboundException(ErrorKey.UNAUTHORIZED));

                    // A 2xx alone is not success; the body must also contain the confirmation
                    // element, or the result is FAILED.
                    if (response.getStatus().is2xxSuccessful()) {
                        if (response.getBody().contains(PWCHANGE_OK_ELEMENT)) {
                            return Mono.empty();
                        } else {
                            return Mono.error(new SouthboundException("password change failed", ErrorKey.FAILED));
                        }
                    }

                    // Remaining statuses, for example 403 or 500, fail with FAILED and the status
                    // in the message.
                    return Mono.error(new SouthboundException("http status is " + response.getStatus(), ErrorKey.FAILED));
                });
    }

    /**
     * Chooses the XML or JSON authenticator by isMops and passes the current username, the current
     * password and the new password, in that order.
     */
    private String buildPwChange(boolean isMops, AgentConfigurationHttp agentConfig, FpcDto data) {
        if (isMops)
            return xmlAuth.buildPasswordChange(agentConfig.getUsername(), agentConfig.getPassword(),
                    data.getNewPassword());

        return jsonAuth.buildPasswordChange(agentConfig.getUsername(), agentConfig.getPassword(),
                    data.getNewPassword());
    }
}
