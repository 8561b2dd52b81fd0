/*
 * Reboots a device by sending a command over a connection from ConnectionCache. MOPS devices get a
 * reset update whose row count is checked. All other types run the JSON-RPC cold-reboot call on a
 * plain statement. After a successful command, the device's cached connection is removed. Reading
 * is not supported.
 */
package com.brarilix.southbound.functionblocks.reboot;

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
public class RebootImplementationSql implements RebootImplementation, SqlImplementation {
    private static final String MOPS_QUERY = "update <vendor>DeviceMgmtActionGroup set <vendor>DevMgmtActionReset=2";
    private static final String JSON_RPC_QUERY = """
            call '{ "method": "systemUtility.control.reboot.set","params": [1, {"Type": "coldReboot"}],"id": 1, "jsonrpc": "2.0"}'""";
    private final ConnectionCache connectionCache;

    public RebootImplementationSql(@Autowired ConnectionCache connectionCache) {
        this.connectionCache = connectionCache;
    }


    @Override
    public String[] getProtocols() {
        return new String[]{"httpmops", "httpjson-rpc"};
    }

    @Override
    public Mono<RebootDto> getData(AgentConfiguration agentConfiguration) {
        return Mono.error(new SouthboundException(ErrorKey.NOT_IMPLEMENTED));
    }

    @Override
    public Mono<Void> setData(AgentConfiguration agentConfiguration, RebootDto data) {
        return connectionCache
                .getConnection(agentConfiguration)
                .flatMap(conn -> {

                    // The MOPS branch chooses its statement with the same type test used
                    // elsewhere; within it the MOPS update is the one sent.
                    if (AgentConfigurationHttp.Type.MOPS.equals(getType(agentConfiguration))) {
                        return executeStatement(
                                conn,
                                getTimeout(agentConfiguration),
                                AgentConfigurationHttp.Type.JSON_RPC.equals(getType(agentConfiguration)) ?
                                        JSON_RPC_QUERY
                                        : resolveMibPrefix(MOPS_QUERY, agentConfiguration)
                        )
                                .flatMap(updateCount -> {
                                    // Exactly one updated row counts as accepted; any other count,
                                    // such as 0, gives REBOOT_FAILED.
                                    if (updateCount == 1) {
                                        // onErrorComplete swallows errors from removing the
                                        // connection, so an accepted reboot still completes
                                        // successfully.
                                        return connectionCache.removeConnection(agentConfiguration).onErrorComplete();
                                    }
                                    return Mono.error(new SouthboundException("reboot unsuccessful", ErrorKey.REBOOT_FAILED));
                                });
                    }
                    // The statement is closed by try-with-resources whether the call succeeds or
                    // throws.
                    try (var statement = conn.createStatement()) {
                        var itFails = statement.execute(JSON_RPC_QUERY);
                        // execute returns true when the first result is a result set, and that
                        // case is reported as REBOOT_FAILED.
                        if (itFails) {
                            return Mono.error(new SouthboundException("reboot unsuccessful", ErrorKey.REBOOT_FAILED));
                        }
                        return connectionCache.removeConnection(agentConfiguration).onErrorComplete();
                    } catch (SQLException e) {
                        // The SQLException is emitted as is, not wrapped in a SouthboundException.
                        return Mono.error(e);
                    }
                });
    }
}
