/*
 * Reads and writes a device's IPv6 local address table with SQL over a connection from
 * ConnectionCache, for HTTP MOPS agents only. getData runs one select and turns each row into an
 * Ipv6Dto. setData builds one multi-row insert and accepts it only if the update count equals the
 * number of addresses. Every table and column name carries a vendor placeholder and is passed
 * through resolveMibPrefix with the agent configuration before use. Two static helpers turn spaced
 * hex text into an Inet6Address.
 */
package com.brarilix.southbound.functionblocks.ipv6;

import com.brarilix.southbound.ConnectionCache;
import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.SqlImplementation;
import com.brarilix.southbound.functionblocks.model.AgentConfiguration;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component
public class Ipv6ImplementationSql implements Ipv6Implementation, SqlImplementation {
    /**
     * Selects every column; the fetch below reads five of them by name.
     */
    private static final String MOPS_QUERY = "select * from <vendor>NetIPv6LocalAddrEntry";

    private final ConnectionCache connectionCache;

    public Ipv6ImplementationSql(@Autowired ConnectionCache connectionCache) {
        this.connectionCache = connectionCache;
    }

    @Override
    public String[] getProtocols() {
        // JSON-RPC agents are not offered, so this class serves IPv6 only for the MOPS
        // sub-protocol.
        return new String[]{AgentConfigurationHttp.HTTP_MOPS};
    }

    @Override
    public Mono<Ipv6ListDto> getData(AgentConfiguration agentConfiguration) {
        // Steps run in order: connection, then the query with the agent's timeout, then row
        // mapping; an error at any step ends the chain as that error.
        return connectionCache.getConnection(agentConfiguration)
                .flatMap(con -> executeQuery(con, getTimeout(agentConfiguration), resolveMibPrefix(MOPS_QUERY, agentConfiguration)))
                .flatMap(resultSet -> fetchIpv6AddressFromResultSet(resultSet, agentConfiguration));
    }

    @Override
    public Mono<Void> setData(AgentConfiguration agentConfiguration, Ipv6ListDto data) {

        return connectionCache.getConnection(agentConfiguration).flatMap(con ->
                executeStatement(con, getTimeout(agentConfiguration), resolveMibPrefix(createInsertStmtMops(data), agentConfiguration))
        ).flatMap(updatedCnt -> {
            // One updated row is expected per address: three addresses with an update count of 2
            // give a FAILED error, while a match completes empty.
            if (updatedCnt == data.getAddresses().size()) {
                return Mono.empty();
            } else {
                return Mono.error(new SouthboundException("insert unsuccessful", ErrorKey.FAILED));
            }
        });
    }

    /**
     * One row per address, with the prefix taken from the address's first prefixLength bits. An
     * empty address list gives no row, and the statement fails as SQL.
     */
    private String createInsertStmtMops(Ipv6ListDto data) {
        return "insert into <vendor>NetIPv6LocalAddrEntry (<vendor>NetIPv6LocalAddrPrefixType, " +
                "<vendor>NetIPv6LocalAddrPrefix, <vendor>NetIPv6LocalAddrPrefixLength, <vendor>NetIPv6LocalAddr) " +
                "values " + data.getAddresses().stream().map(address -> {
                    // For an IPv6 address this array holds 16 bytes, which the loop masks in place
                    // to keep only the network part.
                    byte[] prefix = address.getIpAddress().getAddress();
                    for (int i = 0; i < prefix.length; i++) {
                        // Each byte keeps its top min(8, max(0, len-8i)) bits. For length 60,
                        // bytes 0–6 get shift 8, so the mask is 0xff and the byte is kept; byte 7
                        // gets 60-56=4, so 0xff00>>4 is 0x0ff0 and casts to 0xf0; bytes 8–15 get
                        // shift 0, so 0xff00 casts to 0x00 and is cleared.
                        prefix[i] &= (byte) (0xff00 >> Math.max(0, Math.min(8, address.getPrefixLength() - 8 * i)));
                    }
                    // Both prefix and address go out as lower-case hex after E\x, and the leading
                    // 2 fills the prefix type column.
                    return "(2, E\\x" + HexFormat.of().formatHex(prefix) + ", " + address.getPrefixLength() +
                            ", E\\x" + HexFormat.of().formatHex(address.getIpAddress().getAddress()) + ")";
                }).collect(Collectors.joining(", "));
    }

    /**
     * The current row is read before the first next(), so the result set must already sit on a
     * row. Any SQL or address error drops the rows read so far and returns a single error instead.
     */
    private Mono<Ipv6ListDto> fetchIpv6AddressFromResultSet(ResultSet resultSet, AgentConfiguration agentConfiguration) {
        List<Ipv6Dto> addresses = new ArrayList<>();
        try {
            do {
                Ipv6Dto ipv6Dto = new Ipv6Dto();

                byte[] address = resultSet.getObject(resolveMibPrefix("<vendor>NetIPv6LocalAddr", agentConfiguration), byte[].class);

                // getByAddress accepts 4 or 16 bytes; any other length throws
                // UnknownHostException, which becomes a FAILED error below.
                InetAddress inetAddress = InetAddress.getByAddress(address);
                ipv6Dto.setIpAddress(inetAddress);

                Integer prefixLength = resultSet.getInt(resolveMibPrefix("<vendor>NetIPv6LocalAddrPrefixLength", agentConfiguration));
                ipv6Dto.setPrefixLength(prefixLength);

                // JDBC getInt gives 0 for SQL NULL, so a missing status or EUI flag reads as
                // false.
                Integer status = resultSet.getInt(resolveMibPrefix("<vendor>NetIPv6LocalAddrStatus", agentConfiguration));
                ipv6Dto.setEnabled(status == 1);

                Integer origin = resultSet.getInt(resolveMibPrefix("<vendor>NetIPv6LocalAddrOrigin", agentConfiguration));
                // The mapping from the stored number to an origin is left to
                // Ipv6Dto.Origin.fromInteger.
                ipv6Dto.setOrigin(Ipv6Dto.Origin.fromInteger(origin));

                Integer euiOption = resultSet.getInt(resolveMibPrefix("<vendor>NetIPv6LocalAddrEuiFlag", agentConfiguration));
                ipv6Dto.setEui(euiOption == 1);

                addresses.add(ipv6Dto);
            } while (resultSet.next());
        } catch (SQLException e) {
            return Mono.error(new SouthboundException(e, ErrorKey.SQL));
        } catch (UnknownHostException e) {
            return Mono.error(new SouthboundException(e, ErrorKey.FAILED));
        }

        return Mono.just(new Ipv6ListDto(addresses));
    }

    static Inet6Address getAddressFromTextContent(String textContent)  throws UnknownHostException {

        // Literal address text is parsed without a name lookup, and the result is cast to the IPv6
        // type.
        return (Inet6Address) InetAddress.getByName(getIPv6AddrStringFromPlainString(textContent));

    }

    static String getIPv6AddrStringFromPlainString(String plainString) {

        plainString = plainString.replace(" ","");

        StringBuilder sb = new StringBuilder(plainString);

        // A colon goes after each group of four characters, at positions 4, 9, 14 … 39, each
        // shifted by the colons already inserted. Input needs at least 32 characters once spaces
        // are removed, or the last insert is out of range.
        for (int i=0; i<8; i++) {
            sb.insert(4*(i+1) + i,":");

        }
        // Cutting at 39 drops the trailing colon and anything past the 32nd character, e.g. "fe80
        // 0000 0000 0000 0000 0000 0000 0001" becomes "fe80:0000:0000:0000:0000:0000:0000:0001".
        return sb.substring(0,39);
    }

}
