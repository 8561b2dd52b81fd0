/*
 * Default JDBC helpers shared by implementers. executeQuery and executeStatement bind every value
 * as a string to positional parameters in order, set a query timeout in seconds, run lazily
 * through fromCallable and turn SQLException into SouthboundException via handleSqlException.
 * getTimeout supplies that seconds value from the agent configuration, while getType and
 * resolveMibPrefix read HTTP-specific fields.
 */
package com.brarilix.southbound;

import com.brarilix.southbound.functionblocks.model.AgentConfiguration;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLTimeoutException;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

public interface SqlImplementation {

  /**
   * Emits the result set already moved to its first row; the caller reads that row and must close
   * the statement, as isConnectionValid does.
   */
  default Mono<ResultSet> executeQuery(Connection connection, int queryTimeout,
      String stmt, String... values) {
    // The whole callable is re-run at most once, and only when the mapped error's message matches
    // the given text, ignoring case; when the retry is used up, the original failure is rethrown
    // rather than a retry-exhausted wrapper.
    return
        Mono.fromCallable(() -> {
              PreparedStatement preparedStatement = connection.prepareStatement(stmt);
              try {
                for (int i = 0; i < values.length; ++i) {
                  // values[0] binds to parameter 1, values[1] to parameter 2, and so on.
                  preparedStatement.setString(i + 1, values[i]);
                }

                preparedStatement.setQueryTimeout(queryTimeout);
                ResultSet resultSet = preparedStatement.executeQuery();

                // The return value is ignored, so an empty result still emits a set that has no
                // current row.
                resultSet.next();

                return resultSet;
              } catch (SQLException e) {
                // The emitted result set stays open for the caller to read; a failed query
                // releases its statement here.
                preparedStatement.close();
                throw e;
              }
            }
        ).onErrorMap(SQLException.class, SqlImplementation::handleSqlException)
            .retryWhen(Retry.max(1)
                .filter(e -> e instanceof SouthboundException && "key: SQL, message: java.sql.SQLException: hmi.network.mib.table.TransferException: RECEIVE HTTP-Statuscode: null".equalsIgnoreCase(e.getMessage()))
                .onRetryExhaustedThrow((retrySpec, retrySignal) -> retrySignal.failure()));
  }

  /**
   * The subclass checks pick UNAUTHORIZED or TIMEOUT; every other SQLException maps to the SQL
   * key, keeping the cause.
   */
  static SouthboundException handleSqlException(SQLException e) {
    if (e instanceof SQLInvalidAuthorizationSpecException) {
      return new SouthboundException(e, ErrorKey.UNAUTHORIZED);
    } else if (e instanceof SQLTimeoutException) {
      return new SouthboundException(e, ErrorKey.TIMEOUT);
    } else {
      return new SouthboundException(e, ErrorKey.SQL);
    }
  }

  /**
   * Emits the update count and closes the statement. A statement that produces a result set is
   * reported as an SQL error.
   */
  default Mono<Integer> executeStatement(Connection connection, int queryTimeout,
      String stmt, String... values) {
    return
        Mono.fromCallable(() -> {
          // try-with-resources closes the statement both after the update count is read and on
          // failure.
          try (PreparedStatement preparedStatement = connection.prepareStatement(stmt)) {
            for (int i = 1; i <= values.length; ++i) {
              preparedStatement.setString(i, values[i - 1]);
            }

            preparedStatement.setQueryTimeout(queryTimeout);
            boolean execute = preparedStatement.execute();
            if (!execute) {
              return preparedStatement.getUpdateCount();
            } else {
              throw new SQLException();
            }
          }
        }).onErrorMap(SQLException.class, SqlImplementation::handleSqlException);
  }

  default int getTimeout(
      AgentConfiguration agentConfiguration) {

    if (agentConfiguration instanceof AgentConfigurationHttp agentConfigurationHttp) {
      // The timeout is divided as milliseconds with integer division: 2500 gives 2 seconds and 999
      // gives 0, which JDBC treats as no limit.
      return (int) (agentConfigurationHttp.getTimeout() / 1000L);
    } else {
      // Non-HTTP configurations fall back to 10 seconds.
      return 10;
    }
  }

  default AgentConfigurationHttp.Type getType(
      AgentConfiguration agentConfiguration) {

    if (agentConfiguration instanceof AgentConfigurationHttp agentConfigurationHttp) {
      return agentConfigurationHttp.getType();
    } else {
      return AgentConfigurationHttp.Type.PLAIN;
    }
  }

  default String resolveMibPrefix(String query,
      AgentConfiguration agentConfiguration) {

    // The cast requires an HTTP configuration; every occurrence of each placeholder is replaced.
    AgentConfigurationHttp.Vendor vendor = ((AgentConfigurationHttp) agentConfiguration).getVendor();
    return query
        .replace("<vendor>", vendor.getPrefixName())
        .replace("<vendorProtocol>", vendor.getVendorProtocol());
  }
}
