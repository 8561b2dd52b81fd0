/*
 * Reads the secure boot admin status through a cached connection and maps it to a SecureBootDto: 1
 * to ENABLED, 2 to DISABLED, and anything else or an SQL failure to NOT_SUPPORTED. setData always
 * fails with NOT_IMPLEMENTED.
 */
package com.brarilix.southbound.functionblocks.secureboot;

import com.brarilix.southbound.ConnectionCache;
import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.SqlImplementation;
import com.brarilix.southbound.functionblocks.model.AgentConfiguration;

import java.sql.SQLException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Implementation for 'Secure Boot' function block
 */
@Component
@Slf4j
public class SecureBootImplementationSql implements SecureBootImplementation, SqlImplementation {

    private static final String MOPS_QUERY = "select <vendor>DevMgmtSwSecureBootAdminStatus " +
            "as secureBootAdminStatus from <vendor>DeviceMgmtSoftwareSecureBootGroup";

    private final ConnectionCache connectionCache;

    public SecureBootImplementationSql(@Autowired ConnectionCache connectionCache) {
        this.connectionCache = connectionCache;
    }

    @Override
    public String[] getProtocols() {
        return new String[]{"httpmops"};
    }

    @Override
    public Mono<SecureBootDto> getData(AgentConfiguration agentConfiguration) {
        // Errors from connecting or querying that carry the SQL key also become NOT_SUPPORTED;
        // errors with any other key or type still reach the caller.
        return connectionCache.getConnection(agentConfiguration)
                .flatMap(con -> executeQuery(con, getTimeout(agentConfiguration),
                        resolveMibPrefix(MOPS_QUERY, agentConfiguration)))
                .map(rs -> {
                try {
                    // getInt returns 0 for an SQL NULL, so a missing value falls to the last
                    // branch and yields NOT_SUPPORTED.
                    int secureBootAdminStatus = rs.getInt("secureBootAdminStatus");
                    if(secureBootAdminStatus == 1) {
                        return new SecureBootDto(SecureBootStatus.ENABLED);
                    } else if(secureBootAdminStatus == 2) {
                        return new SecureBootDto(SecureBootStatus.DISABLED);
                    } else {
                        // Any other value, such as 0 or 3, is logged with the resolved column name
                        // and reported as NOT_SUPPORTED rather than as an error.
                        log.error(resolveMibPrefix("<vendor>DevMgmtSwSecureBootAdminStatus",
                                agentConfiguration) + " is neither 1 nor 2. Actual value: " + secureBootAdminStatus);
                        return new SecureBootDto(SecureBootStatus.NOT_SUPPORTED);
                    }
                } catch (SQLException e) {
                    // A failed column read is not passed to the caller as an error; it reports
                    // NOT_SUPPORTED.
                    return new SecureBootDto(SecureBootStatus.NOT_SUPPORTED);
                }
                })
                .onErrorReturn((e -> e instanceof SouthboundException && ErrorKey.SQL.equals(((SouthboundException) e).getKey())),
                        new SecureBootDto(SecureBootStatus.NOT_SUPPORTED));
    }

    @Override
    public Mono<Void> setData(AgentConfiguration agentConfiguration, SecureBootDto data) {
        // Secure boot cannot be changed through this implementation; every call fails.
        return Mono.error(new SouthboundException(ErrorKey.NOT_IMPLEMENTED));
    }
}
