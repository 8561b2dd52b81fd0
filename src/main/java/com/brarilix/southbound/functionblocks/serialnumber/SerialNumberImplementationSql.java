/*
 * Reads a device's serial number over a cached connection by running one of two SQL-style queries,
 * chosen by the configuration's type. JSON-RPC configurations query a board info table and read
 * BoardSerial. Other configurations run a vendor-templated query, resolved against the
 * configuration, and read devMgmtSerialNumber. The value is wrapped in a SerialNumberDto, and an
 * SQLException becomes a SouthboundException with the SQL key. Writing a serial number is not
 * supported and fails on every call.
 */
package com.brarilix.southbound.functionblocks.serialnumber;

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
public class SerialNumberImplementationSql implements SerialNumberImplementation, SqlImplementation {
    /**
     * Aliased to devMgmtSerialNumber, the column name getData reads back; used only after
     * resolveMibPrefix has processed it with the agent configuration.
     */
    private static final String MOPS_QUERY = "select <vendor>DevMgmtSerialNumber as devMgmtSerialNumber from <vendor>DeviceMgmtGroup";
    private static final String JSON_RPC_QUERY = "select BoardSerial from [systemUtility.status.boardinfo.get]";

    private final ConnectionCache connectionCache;

    public SerialNumberImplementationSql(@Autowired ConnectionCache connectionCache) {
        this.connectionCache = connectionCache;
    }

    @Override
    public String[] getProtocols() {
        // Protocol names this implementation declares support for.
        return new String[] { "httpmops", "httpjson-rpc" };
    }

    /**
     * Queries the device for the attached serial number.
     *
     * @param agentConfiguration contains information about the device
     * @return the serial number
     */
    @Override
    public Mono<SerialNumberDto> getData(AgentConfiguration agentConfiguration) {

        // The type is checked twice, once to pick the query and again to pick the column, so both
        // choices agree for a given configuration. subscribeOn moves the connection lookup and
        // query onto the bounded elastic scheduler, which is meant for blocking work.
        return connectionCache
                .getConnection(agentConfiguration)
                .flatMap(connection -> executeQuery(
                        connection,
                        getTimeout(agentConfiguration),
                        AgentConfigurationHttp.Type.JSON_RPC.equals(getType(agentConfiguration)) ?
                                JSON_RPC_QUERY :
                                resolveMibPrefix(MOPS_QUERY, agentConfiguration)))
                .flatMap(resultSet -> {
                    final String serialNumber;
                    try {
                        serialNumber = AgentConfigurationHttp.Type.JSON_RPC.equals(getType(agentConfiguration)) ?
                                resultSet.getString("BoardSerial") :
                                resultSet.getString("devMgmtSerialNumber");
                    } catch (SQLException e) {
                        // A failed column read becomes an error signal tagged SQL instead of an
                        // exception escaping the lambda.
                        return Mono.error(new SouthboundException(e, ErrorKey.SQL));
                    }

                    // An SQL NULL column still yields a DTO, with a null serial number, because
                    // JDBC getString returns null for it.
                    return Mono.just(new SerialNumberDto(serialNumber));
                })
                .subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * The serial number of a device, currently, cannot be set with this functionblock.
     *
     * @param agentConfiguration contains information about the device
     * @param data is the serial number to be set
     * @return a mono, reporting an error
     */
    @Override
    public Mono<Void> setData(AgentConfiguration agentConfiguration, SerialNumberDto data) {
        // Fails on subscription with NOT_IMPLEMENTED and ignores data.
        return Mono.error(new SouthboundException(ErrorKey.NOT_IMPLEMENTED));
    }
}
