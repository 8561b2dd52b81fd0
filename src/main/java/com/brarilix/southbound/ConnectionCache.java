/*
 * Keeps one JDBC connection per pair of protocol and device id, and reuses it while the requested
 * agent configuration equals the stored copy. getConnection looks up the pair, closes and drops a
 * stale entry, then builds a new connection through createConnection and stores it when the Mono
 * emits. Connections are only built for HTTP agent configurations, through the driver's static
 * connect with a property map of factories, timeouts, a gateway channel adapter and credentials.
 * isConnectionValid runs a probe through the inherited executeQuery, and close, run before the
 * bean is destroyed, closes every cached connection and waits until all are done.
 */
package com.brarilix.southbound;

import com.brarilix.southbound.functionblocks.model.AgentConfiguration;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;

import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.sql.impl.MIBHTTPDriver;
import hmi.network.sql_lite.MibConnection;

import jakarta.annotation.PreDestroy;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.AbstractMap.SimpleEntry;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

@Component
@Slf4j
public class ConnectionCache implements SqlImplementation {

  private final ProtocolGatewayAdapter pga;

  /**
   * SimpleEntry equality compares both protocol and device id, so two configurations sharing both
   * values compete for one slot.
   */
  private final Map<SimpleEntry<String, UUID>, CachedConnection> cache = new ConcurrentHashMap<>();
  private final Scheduler scheduler;

  private static final String IS_VALID_QUERY_JSON = "select * from [systemUtility.config.systemInfo.get]";

  private static final String IS_VALID_QUERY_MOPS = "select * from system";

  public ConnectionCache(@Autowired ProtocolGatewayAdapter pga, @Autowired Scheduler scheduler) {
    this.pga = pga;
    this.scheduler = scheduler;
    // The driver instance is not kept; the line runs only for what constructing it does.
    new MIBHTTPDriver();
  }

  /**
   * The lock covers only the lookup and the eviction; the new entry is written later, when a
   * subscriber receives the connection, so an unsubscribed Mono leaves the cache unchanged.
   */
  public synchronized Mono<Connection> getConnection(AgentConfiguration agentConfig) {
    SimpleEntry<String, UUID> key = new SimpleEntry<>(agentConfig.getProtocol(), agentConfig.getDeviceId());
    if (cache.containsKey(key)) {
      CachedConnection cachedConnection = cache.get(key);

      // Any difference from the stored copy makes the entry stale: its connection is closed, a
      // close failure is only logged, and the entry is dropped before a fresh connection is built.
      if (cachedConnection.getAgentConfiguration().equals(agentConfig)) {
        return Mono.just(cachedConnection.getConnection()).subscribeOn(scheduler);
      } else {
        try {
          cachedConnection.getConnection().close();
        } catch (SQLException e) {
          log.warn("close failed", e);
        }
        cache.remove(key);
      }
    }


    return createConnection(agentConfig).subscribeOn(scheduler).doOnNext(conn -> {
      try {
        // If the configuration cannot be cached, the connection is still emitted to the caller,
        // just not stored.
        cache.put(key, new CachedConnection(agentConfig, conn));
      } catch (SouthboundException e) {
        log.debug("could not cache the connection. AgentConfig type is not known");
      }
    });
  }


  /**
   * Only removes the entry when the stored copy equals the given configuration. The work runs at
   * call time, before subscription, and the returned Mono just completes.
   */
  public synchronized Mono<Void> removeConnection(AgentConfiguration agentConfig) {
    SimpleEntry<String, UUID> key = new SimpleEntry<>(agentConfig.getProtocol(), agentConfig.getDeviceId());
    if (cache.containsKey(key)) {
      CachedConnection cachedConnection = cache.get(key);

      if (cachedConnection.getAgentConfiguration().equals(agentConfig)) {
        try {
          cachedConnection.getConnection().close();
        } catch (SQLException e) {
          log.warn("close failed", e);
        }
        cache.remove(key);
      }
    }
    return Mono.empty();
  }


  private Mono<Connection> createConnection(AgentConfiguration agentConfig) {
    HashMap<String, Object> props = new HashMap<>();
    props.put("factory", new MibConnection.JavaNativeFactory());
    props.put("docHelper", new XmlJavaDocHelper());

    // Any other configuration type yields a NOT_SUPPORTED error without touching the driver.
    if (agentConfig instanceof AgentConfigurationHttp agentConfigurationHttp) {
      // The single configured timeout is passed unchanged for connect, login and logout.
      props.put("connectTimeout", agentConfigurationHttp.getTimeout());
      props.put("loginTimeout", agentConfigurationHttp.getTimeout());
      props.put("logoutTimeout", agentConfigurationHttp.getTimeout());
      props.put("pg-channel",
          new ProtocolGatewayChannelAdapter(pga, scheduler, agentConfigurationHttp.getSecure(), agentConfigurationHttp.getHost(),
              agentConfigurationHttp.getPort(), agentConfigurationHttp.getFingerprint()));

      String url = agentConfigurationHttp.getSqlUrl();

      // A null password fails with BAD_ARGUMENT before any connect attempt, although the channel
      // adapter above has already been built.
      if (agentConfigurationHttp.getPassword() == null) {
        return Mono.error(new SouthboundException(ErrorKey.BAD_ARGUMENT));
      }
      AuthenticationScheme auth = new AuthenticationScheme(agentConfigurationHttp.getUsername(),
          agentConfigurationHttp.getPassword().getBytes());
      props.put("authentication", auth);

      // fromCallable defers the blocking connect until subscription; driver SQLExceptions become
      // UNAUTHORIZED, TIMEOUT or SQL errors.
      return Mono.fromCallable(() -> MIBHTTPDriver.connect(url, props)).subscribeOn(scheduler).onErrorMap(SQLException.class, SqlImplementation::handleSqlException);
    } else {
      return Mono.error(new SouthboundException(ErrorKey.NOT_SUPPORTED));
    }
  }

  public Mono<Void> isConnectionValid(Connection con, AgentConfiguration agentConfiguration) {
    // Requires an AgentConfigurationHttp because of the cast. JSON_RPC probes with the system-info
    // query and every other type with the system table. Completes empty on success, once the
    // probe's statement is closed.
    return executeQuery(con, this.getTimeout(agentConfiguration), AgentConfigurationHttp.Type.JSON_RPC.equals((((AgentConfigurationHttp) agentConfiguration).getType())) ? IS_VALID_QUERY_JSON : IS_VALID_QUERY_MOPS).doOnNext(resultSet -> {
      try {
        resultSet.getStatement().close();
      } catch (SQLException e) {
        log.warn("close failed", e);
      }
    }).then();
  }

  @PreDestroy
  public void close() {
    // Each connection is closed on the parallel scheduler with close failures logged;
    // onErrorComplete ends the stream quietly on any other error and blockLast waits for it to
    // finish.
    Flux.fromStream(cache.values().stream()).subscribeOn(Schedulers.parallel()).map(CachedConnection::getConnection).doOnNext(c -> {
      try {
        c.close();
      } catch (SQLException e) {
        log.warn("close failed", e);
      }
    }).onErrorComplete().blockLast();
  }


  /**
   * Holds a new AgentConfigurationHttp built from the caller's configuration, not the caller's
   * object, so getConnection compares against that stored instance; non-HTTP configurations throw
   * NOT_SUPPORTED.
   */
  @Data
  private static class CachedConnection {

    private AgentConfiguration agentConfiguration;
    private Connection connection;

    private CachedConnection(AgentConfiguration agentConfiguration,
        Connection connection) throws SouthboundException {
      this.connection = connection;

      if (agentConfiguration instanceof AgentConfigurationHttp agentConfigurationHttp) {
        this.agentConfiguration = new AgentConfigurationHttp(agentConfigurationHttp);
      } else {
        throw new SouthboundException(ErrorKey.NOT_SUPPORTED);
      }
    }

  }

}
