/*
 * Reads a device's IPv4 address, prefix length, gateway and address-assignment protocol into an
 * Ipv4Dto, with separate paths for MOPS and JSON-RPC agents. getData picks the path from the
 * agent's HTTP type. Each path takes a connection from the ConnectionCache, runs one query with
 * the agent's timeout, reads the first row, and maps SQL and address errors to SouthboundException
 * keys. setData always fails with NOT_IMPLEMENTED.
 */
package com.brarilix.southbound.functionblocks.ipv4;

import com.brarilix.southbound.ConnectionCache;
import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.SqlImplementation;
import com.brarilix.southbound.functionblocks.model.AgentConfiguration;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@Slf4j
@Component
public class Ipv4ImplementationSql implements Ipv4Implementation, SqlImplementation {

    private final ConnectionCache connectionCache;

    /**
     * The MOPS query returns address and gateway as raw bytes and the protocol as a numeric code.
     * The JSON-RPC query joins the interface and route tables and returns text addresses and a
     * DHCP flag.
     */
    private static final String MOPS_QUERY = "select <vendor>NetLocalIPAddr as address, <vendor>NetPrefixLength as prefixLength, <vendor>NetGatewayIPAddr as gateway, <vendor>NetConfigProtocol as protocol from <vendor>NetStaticGroup";
    private static final String JSON_RPC_QUERY = "select ipv4Address, prefixSize, nextHop, enableDhcpClient from [ip.config.interface.ipv4.get] natural join [ip.config.route.ipv4.get]";

    public Ipv4ImplementationSql(@Autowired ConnectionCache connectionCache) {
        this.connectionCache = connectionCache;
    }

    @Override
    public String[] getProtocols() {
        return new String[] { "httpmops", "httpjson-rpc" };
    }

    @Override
    public Mono<Ipv4Dto> getData(AgentConfiguration agentConfiguration) {

        // Only a MOPS type takes the MOPS path; any other type uses the JSON-RPC path. The cast
        // requires an AgentConfigurationHttp.
        return AgentConfigurationHttp.Type.MOPS.equals(((AgentConfigurationHttp) agentConfiguration).getType())
                ? getIpv4DtoMonoMops(agentConfiguration)
                : getIpv4DtoMonoJsonRpc(agentConfiguration);
    }

    @Override
    public Mono<Void> setData(AgentConfiguration agentConfiguration, Ipv4Dto data) {
        return Mono.error(new SouthboundException(ErrorKey.NOT_IMPLEMENTED));
    }

    private Mono<Ipv4Dto> getIpv4DtoMonoMops(AgentConfiguration agentConfiguration) {
        // This path is reached only for MOPS agents, so the type check below picks the
        // placeholder-resolved MOPS query.
        return connectionCache.getConnection(agentConfiguration).flatMap(con ->
                        executeQuery(con, getTimeout(agentConfiguration), AgentConfigurationHttp.Type.JSON_RPC.equals(getType(agentConfiguration)) ? JSON_RPC_QUERY: resolveMibPrefix(MOPS_QUERY, agentConfiguration)))
                .flatMap(resultSet -> {
                    Ipv4Dto ipv4 = new Ipv4Dto();
                    try {
                        resultSet.first();
                        // getByAddress accepts 4- or 16-byte arrays. Any other length throws
                        // UnknownHostException, which is reported as ErrorKey.FAILED.
                        ipv4.setAddress(InetAddress.getByAddress(resultSet.getBytes("address")));
                        // The long is narrowed by way of text, e.g. 24 becomes "24" and then 24. A
                        // value outside int range throws NumberFormatException, which these catch
                        // blocks do not handle.
                        ipv4.setPrefixLength(Integer.parseInt(String.valueOf(resultSet.getLong("prefixLength"))));
                        ipv4.setGateway(InetAddress.getByAddress(resultSet.getBytes("gateway")));

                        final String networkProtocol;
                        // Protocol codes map as follows: 1 to none, 2 to bootp, 3 to dhcp, and
                        // anything else to unknown.
                        switch (resultSet.getInt("protocol")) {
                            case 1:
                                networkProtocol = "none";
                                break;
                            case 2:
                                networkProtocol = "bootp";
                                break;
                            case 3:
                                networkProtocol = "dhcp";
                                break;
                            default:
                                networkProtocol = "unknown";
                                break;
                        }
                        ipv4.setNetworkProtocol(networkProtocol);
                    } catch (SQLException e) {
                        return Mono.error(new SouthboundException(e, ErrorKey.SQL));
                    } catch (UnknownHostException e) {
                        return Mono.error(new SouthboundException(e, ErrorKey.FAILED));
                    }
                    return Mono.just(ipv4);
                }).subscribeOn(Schedulers.boundedElastic());
    }

    private Mono<Ipv4Dto> getIpv4DtoMonoJsonRpc(AgentConfiguration agentConfiguration) {
        return connectionCache.getConnection(agentConfiguration).flatMap(con ->
                        executeQuery(con, getTimeout(agentConfiguration), JSON_RPC_QUERY))
                .publishOn(Schedulers.boundedElastic()).flatMap(resultSet -> {
                    Ipv4Dto ipv4 = new Ipv4Dto();
                    try {
                        resultSet.first();
                        ipv4.setAddress(InetAddress.getByName(resultSet.getString("ipv4Address")));
                        ipv4.setPrefixLength(resultSet.getInt("prefixSize"));
                        ipv4.setGateway(InetAddress.getByName(resultSet.getString("nextHop")));
                        // Only a DHCP flag exists on this path, so it yields dhcp or none, never
                        // bootp or unknown.
                        ipv4.setNetworkProtocol(resultSet.getBoolean("enableDhcpClient") ? "dhcp" : "none");
                    } catch (SQLException e) {
                        return Mono.error(new SouthboundException(e, ErrorKey.SQL));
                    } catch (UnknownHostException e) {
                        return Mono.error(new SouthboundException(e, ErrorKey.FAILED));
                    }
                    return Mono.just(ipv4);
                }).subscribeOn(Schedulers.boundedElastic());
    }
}
