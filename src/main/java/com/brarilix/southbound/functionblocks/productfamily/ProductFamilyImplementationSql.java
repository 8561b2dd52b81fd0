/*
 * Reads a device's product family over an SQL-style connection taken from ConnectionCache, for the
 * two HTTP protocols it lists. The agent configuration's type picks both the query and the column
 * read from its result. Writing is not supported.
 */
package com.brarilix.southbound.functionblocks.productfamily;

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
public class ProductFamilyImplementationSql implements ProductFamilyImplementation, SqlImplementation {
    private static final String MOPS_QUERY = "select <vendor>DevMgmtProductDescr as mgmtProductDescr from <vendor>DeviceMgmtGroup";
    private static final String JSON_RPC_QUERY = "select BoardType from [systemUtility.status.boardinfo.get]";

    private final ConnectionCache connectionCache;

    public ProductFamilyImplementationSql(@Autowired ConnectionCache connectionCache) {
        this.connectionCache = connectionCache;
    }

    @Override
    public String[] getProtocols() {
        return new String[]{"httpmops", "httpjson-rpc"};
    }

    @Override
    public Mono<ProductFamilyDto> getData(AgentConfiguration agentConfiguration) {
        // JSON-RPC devices get the fixed board-info query; any other type gets the MOPS query
        // after resolveMibPrefix has handled its vendor placeholders.
        return connectionCache
                .getConnection(agentConfiguration)
                .flatMap(connection ->
                        executeQuery(
                                connection,
                                getTimeout(agentConfiguration),
                                AgentConfigurationHttp.Type.JSON_RPC.equals(getType(agentConfiguration)) ?
                                        JSON_RPC_QUERY :
                                        resolveMibPrefix(MOPS_QUERY, agentConfiguration)
                        )
                )
                .flatMap(resultSet -> {
                    try {
                        // The column must match the chosen query: BoardType for JSON-RPC,
                        // otherwise the mgmtProductDescr alias set in the MOPS query.
                        var productFamily = AgentConfigurationHttp.Type.JSON_RPC.equals(getType(agentConfiguration)) ?
                                resultSet.getString("BoardType")
                                : resultSet.getString("mgmtProductDescr");

                        return Mono.just(new ProductFamilyDto(productFamily));
                    } catch (SQLException e) {
                        // A failed column read becomes a SouthboundException keyed SQL.
                        return Mono.error(new SouthboundException(e, ErrorKey.SQL));
                    }
                }).subscribeOn(Schedulers.boundedElastic());
    }

    @Override
    public Mono<Void> setData(AgentConfiguration agentConfiguration, ProductFamilyDto data) {
        return Mono.error(new SouthboundException(ErrorKey.NOT_IMPLEMENTED));
    }
}
