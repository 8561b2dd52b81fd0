/*
 * Reads a device's base MAC address with SQL over a connection from ConnectionCache, for both HTTP
 * MOPS and HTTP JSON-RPC agents. The agent's type chooses the query and, separately, the column
 * read from the current row. The value is upper-cased into a MacAddressDto. Writing is
 * unsupported: setData always returns a NOT_IMPLEMENTED error.
 */
package com.brarilix.southbound.functionblocks.macaddress;

import com.brarilix.southbound.ConnectionCache;
import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.SqlImplementation;
import com.brarilix.southbound.functionblocks.model.AgentConfiguration;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@Component
public class MacAddressImplementationSql implements MacAddressImplementation, SqlImplementation {
    private static final String MOPS_QUERY = "select dot1dBaseBridgeAddress from dot1dBase";
    private static final String JSON_RPC_QUERY = "select macAddress from [ip.status.interface.link.get]";
    private final ConnectionCache connectionCache;

    public MacAddressImplementationSql(@Autowired ConnectionCache connectionCache) {
        this.connectionCache = connectionCache;
    }

    @Override
    public String[] getProtocols() {
        return new String[]{AgentConfigurationHttp.HTTP_MOPS, AgentConfigurationHttp.HTTP_JSON_RPC};
    }

    @Override
    public Mono<MacAddressDto> getData(AgentConfiguration agentConfiguration) {

        return connectionCache.getConnection(agentConfiguration).flatMap(conn ->
                {
                    // Only JSON_RPC picks the bracketed JSON-RPC query; every other type, PLAIN
                    // included, gets the MOPS bridge query.
                    var query = AgentConfigurationHttp.Type.JSON_RPC.equals(getType(agentConfiguration))
                            ? JSON_RPC_QUERY : MOPS_QUERY;

                    return executeQuery(conn, getTimeout(agentConfiguration), query);
                }
        ).flatMap(resultSet -> {
            try {


                var macAddress = "";

                // This branch tests MOPS, not JSON_RPC: MOPS reads dot1dBaseBridgeAddress and
                // every other type reads macAddress. Either way the current row is read without
                // calling next().
                if (AgentConfigurationHttp.Type.MOPS.equals(getType(agentConfiguration))) {
                    macAddress = resultSet.getString("dot1dBaseBridgeAddress");
                }
                else {
                    macAddress = resultSet.getString("macAddress");
                }

                // Hex letters are made uniform, so "ab" in the returned text becomes "AB".
                macAddress = macAddress.toUpperCase();

                return Mono.just(new MacAddressDto(macAddress));
            } catch (SQLException e) {
                return Mono.error(new SouthboundException(e, ErrorKey.SQL));
            }
        }).subscribeOn(Schedulers.boundedElastic());
    }

    @Override
    public Mono<Void> setData(AgentConfiguration agentConfiguration, MacAddressDto data) {
        return Mono.error(new SouthboundException(ErrorKey.NOT_IMPLEMENTED));
    }

}
