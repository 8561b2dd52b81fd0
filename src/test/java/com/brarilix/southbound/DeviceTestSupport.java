/*
 * Starts one Spring context from SouthboundConfiguration per test class and a fresh StandInDevice
 * on a free loopback port before each test, stopping it after. Subclasses use config to point a
 * configuration at that device, stored to also save it, assertKey to expect a SouthboundException
 * with a given key, and mib to run SQL on the device's H2 database.
 */
package com.brarilix.southbound;

import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationRepository;

import device.StandInDevice;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Duration;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import reactor.core.publisher.Mono;
import reactor.test.StepVerifier;

/**
 * Starts the library as a caller does and a stand-in device on 127.0.0.1 for each test.
 */
public abstract class DeviceTestSupport {

  /**
   * Built before a test class's tests and closed after them; bean reads it, so bean only works
   * within that span.
   */
  static AnnotationConfigApplicationContext context;
  StandInDevice device;
  /**
   * With JUnit's default per-method lifecycle each test gets a new id, so configurations saved by
   * stored do not meet across tests.
   */
  final UUID deviceId = UUID.randomUUID();

  @BeforeAll
  static void startContext() {
    context = new AnnotationConfigApplicationContext(SouthboundConfiguration.class);
  }

  @AfterAll
  static void closeContext() {
    context.close();
  }

  @BeforeEach
  void startDevice() throws Exception {
    // Port 0 lets the system pick a free port and false leaves no password change pending; config
    // and mib read the chosen port back through getPort.
    device = StandInDevice.start(0, false);
  }

  @AfterEach
  void stopDevice() {
    device.stop();
  }

  protected static <T> T bean(Class<T> type) {
    return context.getBean(type);
  }

  protected AgentConfigurationHttp config(AgentConfigurationHttp.Type type, String password) {
    // Uses the current device's port, so a test that restarts the device must build its
    // configurations afterwards; user admin matches StandInDevice.USER and no fingerprint is
    // given.
    AgentConfigurationHttp config = new AgentConfigurationHttp(deviceId, type, false, InetAddress.getLoopbackAddress(),
        device.getPort(), 5000, null, "admin", password);
    config.setVendor(AgentConfigurationHttp.Vendor.HIRSCHMANN);
    return config;
  }

  AgentConfigurationHttp stored(AgentConfigurationHttp.Type type) {
    AgentConfigurationHttp config = config(type, "private");
    // Saved under deviceId so that function blocks that take only a device id can find it.
    bean(AgentConfigurationRepository.class).save(config);
    return config;
  }

  protected static void assertKey(Mono<?> mono, ErrorKey key) {
    // Any value, plain completion, other exception type, other key or no error within 30 seconds
    // fails the test.
    StepVerifier.create(mono)
        .expectErrorMatches(e -> e instanceof SouthboundException southbound && southbound.getKey() == key)
        .verify(Duration.ofSeconds(30));
  }

  /**
   * Runs SQL on the device's MIB behind the driver's back; the MIB exists once a job connected.
   */
  protected void mib(String sql) throws SQLException {
    // For example, port 40123 gives jdbc:h2:mem:127_0_0_1_40123 in SQL Server mode, the name under
    // which the device's data is reached.
    try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:127_0_0_1_" + device.getPort() + ";MODE=MSSQLServer")) {
      connection.createStatement().execute(sql);
    }
  }
}
