/*
 * Tests ConnectionCache against a device and against Mockito mocks of the JDBC types. It expects
 * one connection for equal configurations, and a new connection that closes the old one when the
 * configuration changes. Connections must close on removal and when the context closes. Connect
 * failures must map to UNAUTHORIZED, BAD_ARGUMENT or TIMEOUT, and failing statements to SQL.
 * Statements must be closed after use, and a transfer error must be retried once.
 */
package com.brarilix.southbound;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp.Type;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ConnectionCacheTest extends DeviceTestSupport {

  @Test
  void connectionIsReusedReplacedRemovedAndValidated() throws Exception {
    ConnectionCache cache = bean(ConnectionCache.class);
    AgentConfigurationHttp config = config(Type.MOPS, "private");
    Connection first = cache.getConnection(config).block();
    // A separate but equal configuration object gets the very same connection.
    assertThat(cache.getConnection(config(Type.MOPS, "private")).block()).isSameAs(first);
    cache.isConnectionValid(first, config).block();

    // After the timeout change the configuration no longer equals the stored one, so a new
    // connection is opened and the first one is closed.
    config.setTimeout(6000);
    Connection second = cache.getConnection(config).block();
    assertThat(second).isNotSameAs(first);
    assertThat(first.isClosed()).isTrue();

    // Removing by a configuration with the old timeout does not match the current entry, so second
    // stays open until removal by the changed configuration.
    cache.removeConnection(config(Type.MOPS, "private")).block();
    assertThat(second.isClosed()).isFalse();
    cache.removeConnection(config).block();
    assertThat(second.isClosed()).isTrue();

    AgentConfigurationHttp jsonRpc = config(Type.JSON_RPC, "private");
    cache.isConnectionValid(cache.getConnection(jsonRpc).block(), jsonRpc).block();
  }

  @Test
  void closingTheContextClosesTheConnections() throws Exception {
    // A context of its own, so closing it leaves the shared context's connections alone.
    AnnotationConfigApplicationContext own = new AnnotationConfigApplicationContext(SouthboundConfiguration.class);
    Connection connection = own.getBean(ConnectionCache.class).getConnection(config(Type.JSON_RPC, "private")).block();

    own.close();

    assertThat(connection.isClosed()).isTrue();
  }

  @Test
  void connectFailuresAreMappedToKeys() throws Exception {
    ConnectionCache cache = bean(ConnectionCache.class);
    assertKey(cache.getConnection(config(Type.MOPS, "wrong")), ErrorKey.UNAUTHORIZED);
    assertKey(cache.getConnection(config(Type.JSON_RPC, "wrong")), ErrorKey.UNAUTHORIZED);
    assertKey(cache.getConnection(config(Type.MOPS, null)), ErrorKey.BAD_ARGUMENT);
    // A bound socket that never accepts lets the TCP connect complete but never answers, so the
    // 500 timeout ends in TIMEOUT.
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      assertKey(cache.getConnection(new AgentConfigurationHttp(deviceId, Type.MOPS, false, InetAddress.getLoopbackAddress(),
          silent.getLocalPort(), 500, null, "admin", "private")), ErrorKey.TIMEOUT);
    }
  }

  @Test
  void failingStatementsAreSqlErrors() {
    ConnectionCache cache = bean(ConnectionCache.class);
    Connection connection = cache.getConnection(config(Type.MOPS, "private")).block();

    assertKey(cache.executeQuery(connection, 1, "select * from hm2NoSuchGroup"), ErrorKey.SQL);
    assertKey(cache.executeStatement(connection, 1, "select * from system"), ErrorKey.SQL);
  }

  @Test
  void statementsAreClosedOnceNoCallerReadsThem() throws Exception {
    Connection connection = mock(Connection.class);
    PreparedStatement statement = mock(PreparedStatement.class);
    ResultSet resultSet = mock(ResultSet.class);
    when(connection.prepareStatement(anyString())).thenReturn(statement);
    // The first query fails and later ones return resultSet, so the failure path and the success
    // paths all close the same statement mock.
    when(statement.executeQuery()).thenThrow(new SQLException("failed")).thenReturn(resultSet);
    when(resultSet.getStatement()).thenReturn(statement);
    ConnectionCache cache = bean(ConnectionCache.class);

    assertKey(cache.executeQuery(connection, 1, "q"), ErrorKey.SQL);
    // The failing query closes its statement at once; the validity check and executeStatement each
    // add one more close.
    verify(statement, times(1)).close();
    cache.isConnectionValid(connection, config(Type.MOPS, "private")).block();
    verify(statement, times(2)).close();
    cache.executeStatement(connection, 1, "u").block();
    verify(statement, times(3)).close();
  }

  @Test
  void transferErrorIsRetriedOnce() throws Exception {
    Connection connection = mock(Connection.class);
    PreparedStatement statement = mock(PreparedStatement.class);
    ResultSet resultSet = mock(ResultSet.class);
    // The first prepare fails with a transfer error message and the second succeeds, so one retry
    // is enough to return resultSet.
    when(connection.prepareStatement("q"))
        .thenThrow(new SQLException("hmi.network.mib.table.TransferException: RECEIVE HTTP-Statuscode: null"))
        .thenReturn(statement);
    when(statement.executeQuery()).thenReturn(resultSet);

    assertThat(bean(ConnectionCache.class).executeQuery(connection, 1, "q").block()).isSameAs(resultSet);
  }
}
