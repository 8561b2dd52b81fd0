/*
 * Reads and writes a device's HiDiscovery operation and mode over an SQL-style connection, for
 * MOPS and JSON-RPC agents. Both getData and setData take a connection from the shared
 * ConnectionCache, choose the query or update text by the agent's type, and run it with the
 * agent's timeout. Reads map the Operation and Mode columns to a HiDiscoveryMode. Writes build an
 * update that includes a Mode clause only when operation is 1, and they succeed only if exactly
 * one row changes.
 */
package com.brarilix.southbound.functionblocks.hidiscoverymode;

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

@Component
public class HiDiscoveryModeImplementationSql implements HiDiscoveryModeImplementation, SqlImplementation {

    /**
     * The MOPS text holds <vendor> and <vendorProtocol> placeholders, so it only runs after
     * resolveMibPrefix. Its aliases give both queries the same Operation and Mode column names.
     */
    private static final String MOPS_QUERY = "select <vendor>Net<vendorProtocol>Operation as Operation, <vendor>Net<vendorProtocol>Mode as Mode from <vendor>Net<vendorProtocol>Group";
    private static final String JSON_RPC_QUERY = "select Operation, Mode from [hidiscoveryv2.config.global.get]";
    private final ConnectionCache connectionCache;

    public HiDiscoveryModeImplementationSql(@Autowired ConnectionCache connectionCache) {
        this.connectionCache = connectionCache;
    }

    @Override
    public String[] getProtocols() {
        return new String[] { "httpmops", "httpjson-rpc" };
    }

    @Override
    public Mono<HiDiscoveryModeDto> getData(AgentConfiguration agentConfiguration) {

        // JSON_RPC agents get the fixed query; every other type gets the MOPS query with its
        // placeholders resolved for this agent.
        return connectionCache.getConnection(agentConfiguration)
                .flatMap(conn -> executeQuery(conn, getTimeout(agentConfiguration), AgentConfigurationHttp.Type.JSON_RPC.equals(getType(agentConfiguration)) ? JSON_RPC_QUERY : resolveMibPrefix(MOPS_QUERY, agentConfiguration)))
                .flatMap(resultSet -> {

                    try {
                        // Column reads can throw SQLException, which is turned into a
                        // SouthboundException with ErrorKey.SQL instead of escaping the lambda.
                        int operation = resultSet.getInt("Operation");
                        int mode = resultSet.getInt("Mode");

                        return Mono.just(new HiDiscoveryModeDto(HiDiscoveryMode.fromOperationAndMode(operation, mode)));

                    } catch (SQLException e) {
                        return Mono.error(new SouthboundException(e, ErrorKey.SQL));
                    }
                });
    }

    @Override
    public Mono<Void> setData(AgentConfiguration agentConfiguration, HiDiscoveryModeDto data) {
        return connectionCache.getConnection(agentConfiguration)
                .flatMap(conn ->
                        executeStatement(conn, getTimeout(agentConfiguration), AgentConfigurationHttp.Type.JSON_RPC.equals(getType(agentConfiguration)) ? createUpdateStmtJsonRpc(data) : resolveMibPrefix(createUpdateStmtMops(data), agentConfiguration)))
                .flatMap(updateCount -> {
                    // hi-discovery should update one row only
                    if (updateCount == 1) {
                        return Mono.empty();
                    }

                    // Update counts of 0 and of more than 1 both reach this line and fail with
                    // ErrorKey.FAILED.
                    return Mono.error(new SouthboundException(ErrorKey.FAILED));
                });
    }

    /**
     * Example: operation 1 with mode 2 gives "...Operation=1, ...Mode=2"; any other operation,
     * e.g. 2, gives only the Operation assignment.
     */
    private String createUpdateStmtMops(HiDiscoveryModeDto data) {
        String stmt = "update <vendor>Net<vendorProtocol>Group set <vendor>Net<vendorProtocol>Operation=" + data.getHiDiscoveryMode().getOperation();

        if (data.getHiDiscoveryMode().getOperation() == 1) {
            stmt += ", <vendor>Net<vendorProtocol>Mode=" + data.getHiDiscoveryMode().getMode();
        }
        return stmt;
    }

    /**
     * Follows the same rule as the MOPS variant but targets the JSON-RPC set table, whose text has
     * no placeholders to resolve.
     */
    private String createUpdateStmtJsonRpc(HiDiscoveryModeDto data) {
        String stmt = "update [hidiscoveryv2.config.global.set] set Operation=" + data.getHiDiscoveryMode().getOperation();

        if (data.getHiDiscoveryMode().getOperation() == 1) {
            stmt += ", Mode=" + data.getHiDiscoveryMode().getMode();
        }
        return stmt;
    }
}
