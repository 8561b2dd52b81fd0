package com.brarilix.southbound.functionblocks.signaling;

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
public class SignalingImplementationSql implements SignalingImplementation, SqlImplementation {
    private static final String MOPS_QUERY = "select <vendor>Net<vendorProtocol>Blinking as blinking from <vendor>Net<vendorProtocol>Group";
    private static final String JSON_RPC_QUERY = "select Blinking as blinking from [hidiscoveryv2.config.global.get]";

    private static final String MOPS_UPDATE_STATEMENT = "update <vendor>Net<vendorProtocol>Group set <vendor>Net<vendorProtocol>Blinking=?";
    private static final String JSON_UPDATE_STATEMENT = "update [hidiscoveryv2.config.global.set] set Blinking=?";

    private final ConnectionCache connectionCache;

    public SignalingImplementationSql(@Autowired ConnectionCache connectionCache) {
        this.connectionCache = connectionCache;
    }

    @Override
    public String[] getProtocols() {
        return new String[] { "httpmops", "httpjson-rpc" };
    }

    /**
     * Queries the device via a connection from the connection cache, which is returned by the agent configuration
     * id of the provided agent configuration.
     *
     * @param agentConfiguration contains information about the device, for which to get the signaling data
     * @return a SignalingDto, containing information about the signaling of a device
     */
    @Override
    public Mono<SignalingDto> getData(AgentConfiguration agentConfiguration) {
        return connectionCache.getConnection(agentConfiguration)
                .flatMap(con ->
                        executeQuery(con,
                                getTimeout(agentConfiguration),
                                AgentConfigurationHttp.Type.JSON_RPC.equals(getType(agentConfiguration)) ? JSON_RPC_QUERY :
                                        resolveMibPrefix(MOPS_QUERY, agentConfiguration)))
                .flatMap(resultSet -> {
                    SignalingDto signalingDto;
                    try {
                        resultSet.first();
                        signalingDto = new SignalingDto(resultSet.getInt("blinking") == 1);
                    } catch (SQLException e) {
                        return Mono.error(new SouthboundException(e, ErrorKey.SQL));
                    }

                    return Mono.just(signalingDto);
                })
                .subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * This functionBlock interface implementation queries the device via a connection from the connection cache, which
     * is returned by the agent configuration id of the provided agent configuration.
     * It updates the blinking status on the device to on / off, depending on the value of the signaling property
     * of the provided SignalingDto.
     *
     * @param agentConfiguration contains information about the device, for which to set the signaling
     * @param data a SignalingDto, containing information about the signaling of a device
     * @return an empty Mono if no update errors occur
     */
    @Override
    public Mono<Void> setData(AgentConfiguration agentConfiguration, SignalingDto data) {
        final String value = (Boolean.TRUE.equals(data.getSignaling())) ? "1" : "2";

        return connectionCache.getConnection(agentConfiguration)
                .flatMap(con ->
                        executeStatement(con,
                                getTimeout(agentConfiguration),
                                (AgentConfigurationHttp.Type.JSON_RPC.equals(getType(agentConfiguration)) ?
                                        JSON_UPDATE_STATEMENT :
                                        resolveMibPrefix(MOPS_UPDATE_STATEMENT, agentConfiguration))
                                        .replace("?", value)))
                .flatMap(updateCount -> {
                    if (updateCount == 1) {
                        return Mono.empty();
                    } else {
                        return Mono.error(new SouthboundException("update unsuccessful", ErrorKey.FAILED));
                    }
                });
    }
}
