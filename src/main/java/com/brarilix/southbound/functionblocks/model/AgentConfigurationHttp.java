/*
 * Holds how to reach a device's HTTP agent: TLS flag, host, port, timeout, credentials,
 * fingerprint, sub-protocol type and vendor. Lombok generates accessors, and equality and toString
 * include the superclass. The protocol string is "http" plus the type's sub-protocol, and the same
 * fields build the JDBC URL in getSqlUrl through getScheme, wrapHost and getQueryParams.
 * Credentials and the fingerprint are left out of toString and are omitted from JSON when null.
 */
package com.brarilix.southbound.functionblocks.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class AgentConfigurationHttp extends AgentConfiguration {
    public static final String PROTOCOL_HTTP = "http";
    public static final String PROTOCOL_HTTPS = "https";
    public static final int DEFAULT_PORT_HTTP = 80;
    public static final int DEFAULT_PORT_HTTPS = 443;

    /**
     * These evaluate to "httpmops" and "httpjson-rpc", the same strings getProtocol() returns for
     * the MOPS and JSON_RPC types.
     */
    public static final String HTTP_MOPS = PROTOCOL_HTTP + "mops";
    public static final String HTTP_JSON_RPC = PROTOCOL_HTTP + "json-rpc";

    private Boolean secure;
    private InetAddress host;
    private int port;
    private long timeout = 40_000;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @ToString.Exclude
    private String username;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @ToString.Exclude
    private String password;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @ToString.Exclude
    private String fingerprint;
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private Type type = Type.PLAIN;

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private Vendor vendor = Vendor.UNKNOWN;

    /**
     * Leaves type at PLAIN, whose empty sub-protocol makes "http" match getProtocol().
     */
    public AgentConfigurationHttp(UUID deviceId) {
        super("http", deviceId);
    }

    public AgentConfigurationHttp(UUID deviceId, Type type) {
        // type must be non-null here, since its sub-protocol is read before the field is set.
        super("http" + type.getSubProtocol(), deviceId);

        this.type = type;
    }

    public AgentConfigurationHttp(UUID deviceId, Type type, boolean secure, InetAddress host, int port, long timeout) {
        // Chains through the one-argument constructor, so the superclass receives plain "http";
        // getProtocol() below still derives its result from type.
        this(deviceId);
        this.type = type;
        this.secure = secure;
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }

    /**
     * No type is taken here, so it stays PLAIN.
     */
    public AgentConfigurationHttp(UUID deviceId, boolean secure, InetAddress host, int port, long timeout, String fingerprint) {
        this(deviceId);
        this.secure = secure;
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.fingerprint = fingerprint;
    }

    public AgentConfigurationHttp(UUID deviceId, Type type, boolean secure, InetAddress host, int port, long timeout, String fingerprint) {
        this(deviceId,type, secure, host, port, timeout);
        this.fingerprint = fingerprint;
    }

    public AgentConfigurationHttp(UUID deviceId, Type type, boolean secure, InetAddress host, int port, long timeout, String fingerprint, String username, String password) {
        this(deviceId,type, secure, host, port, timeout, fingerprint);
        setCredentials(username, password);
    }

    /**
     * Copies all nine fields declared in this class; only the device id comes from the superclass.
     */
    public AgentConfigurationHttp(AgentConfigurationHttp agentConfig) {
        this(agentConfig.getDeviceId());

        this.type = agentConfig.getType();
        this.secure = agentConfig.getSecure();
        this.host = agentConfig.getHost();
        this.port = agentConfig.getPort();
        this.timeout = agentConfig.getTimeout();
        this.fingerprint = agentConfig.getFingerprint();
        this.username = agentConfig.getUsername();
        this.password = agentConfig.getPassword();

        this.vendor = agentConfig.getVendor();
    }

    @Override
    @JsonIgnore
    public String getProtocol() {
        return "http" + type.getSubProtocol();
    }

    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @JsonIgnore
    public String getSqlUrl() {
        return "jdbc" +
                ":" + getScheme() +
                "://" + wrapHost() +
                (port == 0 ? "" : (":" + port)) +
                getQueryParams();
    }

    @JsonIgnore
    private String getScheme() {
        // PLAIN adds no prefix, and a null secure counts as false, so PLAIN with null secure
        // yields just "http".
        return ((Type.PLAIN.equals(type) ? "" : (type.subProtocol + ":")) + (Boolean.TRUE.equals(getSecure()) ? PROTOCOL_HTTPS : PROTOCOL_HTTP));
    }

    @JsonIgnore
    public String wrapHost() {
        // Brackets keep the colons of an IPv6 literal apart from the port separator, e.g. ::1
        // becomes "[0:0:0:0:0:0:0:1]".
        if (host instanceof Inet6Address) {
            return "[" + host.getHostAddress() + "]";
        }
        return host.getHostAddress();
    }

    @JsonIgnore
    public String getQueryParams() {
        // Only JSON_RPC adds query parameters; MOPS and PLAIN get none.
        return switch(type){
            case JSON_RPC -> "?authType=mops&authFormat=json";
            case MOPS -> "";
            default -> "";
        };
    }

    public enum Type {
        /**
         * Each constant's sub-protocol is appended to "http" for the protocol string and, unless
         * PLAIN, prefixed to the JDBC scheme.
         */
        PLAIN(""), MOPS("mops"), JSON_RPC("json-rpc");

        @Getter
        private final String subProtocol;

        Type(String subProtocol) {
            this.subProtocol = subProtocol;
        }
    }

    public enum Vendor {
        UNKNOWN("", ""),
        HIRSCHMANN("hm2", "HiDiscovery"),
        ABB("abb2", "AFSFinder"),
        /**
         * UNKNOWN and PROSOFT both carry empty prefix and protocol names.
         */
        PROSOFT("","");

        @Getter
        private final  String prefixName;
        @Getter
        private final String vendorProtocol;

        Vendor(String prefixName, String vendorProtocol) {
            this.prefixName = prefixName;
            this.vendorProtocol = vendorProtocol;
        }
    }
}
