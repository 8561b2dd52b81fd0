/*
 * Reads and writes a device's flag that permits unsigned firmware over a SQL-style connection, and
 * is offered for agents using the "httpmops" protocol. Both getData and setData first get a
 * connection from the shared ConnectionCache for the given agent. They then run a query or update
 * whose vendor prefix placeholder is resolved against the agent configuration through
 * resolveMibPrefix. The device stores the flag as an integer, where 1 means allowed and 2 means
 * not allowed. Reading maps these values to a boolean DTO, and writing maps the boolean back.
 */
package com.brarilix.southbound.functionblocks.allowunsignedfirmware;

import com.brarilix.southbound.ConnectionCache;
import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.SqlImplementation;
import com.brarilix.southbound.functionblocks.model.AgentConfiguration;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component
public class AllowUnsignedFirmwareSql implements AllowUnsignedFirmwareImplementation, SqlImplementation {
    private final ConnectionCache connectionCache;

    public AllowUnsignedFirmwareSql(@Autowired ConnectionCache connectionCache) {
        this.connectionCache = connectionCache;
    }

    @Override
    public String[] getProtocols() {
        return new String[]{"httpmops"};
    }

    /**
     * The column is aliased to an unprefixed name, so the result can be read with one fixed label
     * whatever prefix replaces the placeholder.
     */
    private static final String MOPS_QUERY ="select <vendor>DevMgmtSwVersAllowUnsigned as devMgmtSwVersAllowUnsigned from <vendor>DeviceMgmtSoftwareVersionGroup";

    @Override
    public Mono<AllowUnsignedFirmwareDto> getData(AgentConfiguration agentConfiguration) {
        return connectionCache.getConnection(agentConfiguration)
                .flatMap(conn -> executeQuery(conn, getTimeout(agentConfiguration),
                        resolveMibPrefix(MOPS_QUERY, agentConfiguration))
                        .flatMap(rs -> {
                            try {
                                int devMgmtSwVersAllowUnsigned = rs.getInt("devMgmtSwVersAllowUnsigned");
                                // Only 1 and 2 are recognised; any other value, such as 0 or 3,
                                // ends in an error rather than a default. The DTO therefore only
                                // ever reflects a known device state.
                                if (devMgmtSwVersAllowUnsigned ==  1) {
                                    return Mono.just(new AllowUnsignedFirmwareDto(true));
                                } else if (devMgmtSwVersAllowUnsigned == 2) {
                                    return Mono.just(new AllowUnsignedFirmwareDto(false));
                                } else {
                                    return Mono.error(new SouthboundException("not supported", ErrorKey.ALLOW_UNSIGNED_FIRMWARE_FAILED));
                                }
                            } catch (SQLException e) {
                                // A failure reading the column is reported with the same message
                                // and error key as an unrecognised value, so callers cannot tell
                                // the two cases apart.
                                return Mono.error(new SouthboundException("not supported", ErrorKey.ALLOW_UNSIGNED_FIRMWARE_FAILED));
                            }
                        }));
    }

    @Override
    public Mono<Void> setData(AgentConfiguration agentConfiguration, AllowUnsignedFirmwareDto data) {
        return connectionCache.getConnection(agentConfiguration)
                .flatMap(conn -> executeStatement(conn, getTimeout(agentConfiguration),
                        resolveMibPrefix(createUpdateStmt(data), agentConfiguration))
                        .flatMap(updateCount -> {
                            // Success requires exactly one updated row; an update count of 0 or 2
                            // both end in an error.
                            if (updateCount == 1) {
                                return Mono.empty();
                            } else {
                                return Mono.error(new SouthboundException("set allow unsigned firmware flag unsuccessful",
                                        ErrorKey.ALLOW_UNSIGNED_FIRMWARE_FAILED));
                            }
                        }));
    }

    private String createUpdateStmt(AllowUnsignedFirmwareDto data) {
        // The only variable part of the statement is the literal "1" or "2": true yields
        // "...AllowUnsigned=1" and false yields "...AllowUnsigned=2", mirroring the mapping in
        // getData.
        return "update <vendor>DeviceMgmtSoftwareVersionGroup set <vendor>DevMgmtSwVersAllowUnsigned=" + (data.isAllowUnsignedFirmware() ? "1" : "2");
    }
}
