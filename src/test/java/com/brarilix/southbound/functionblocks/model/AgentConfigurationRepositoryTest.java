/*
 * Tests AgentConfigurationRepository as a plain object, outside any Spring context: saving, lookup
 * by device id, updating host, credentials, fingerprint and port, deleting, and merging one
 * device's configurations into another's. The assertions inspect the saved instances themselves,
 * so they show that the repository changes the objects it was given.
 */
package com.brarilix.southbound.functionblocks.model;

import static org.assertj.core.api.Assertions.assertThat;

import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp.Type;

import java.net.InetAddress;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class AgentConfigurationRepositoryTest {

  final AgentConfigurationRepository repo = new AgentConfigurationRepository();
  final UUID source = UUID.randomUUID();
  final UUID destination = UUID.randomUUID();

  /**
   * Builds a MOPS configuration on port 443 whose password follows from the user, for example
   * operator gives secret-operator, so a moved password can be traced back to its user.
   */
  static AgentConfigurationHttp http(UUID deviceId, String host, String username, String fingerprint) throws Exception {
    return new AgentConfigurationHttp(deviceId, Type.MOPS, true, InetAddress.getByName(host), 443, 5000, fingerprint,
        username, "secret-" + username);
  }

  @Test
  void configurationsAreKeptAndUpdated() throws Exception {
    AgentConfigurationHttp http = http(source, "127.0.0.2", "admin", "fp");
    AgentConfigurationHiDiscovery hiDiscovery = new AgentConfigurationHiDiscovery(source, InetAddress.getByName("127.0.0.2"));
    repo.save(http);
    // Saving an equal configuration for the same device adds no second entry.
    repo.save(http(source, "127.0.0.2", "admin", "fp"));
    repo.save(hiDiscovery);
    // Entries come back in the order they were first saved.
    assertThat(repo.findAllAgentConfigurationByDeviceId(source)).containsExactly(http, hiDiscovery);

    repo.updateIp(source, InetAddress.getByName("::1"));
    repo.updateCredentials(source, "user", "new");
    repo.updateFingerprintSecuredAndPort(source, null, true, 8443);

    assertThat(http).extracting("host", "username", "password", "secure", "port")
        .containsExactly(InetAddress.getByName("::1"), "user", "new", false, 8443);
    // updateIp sets the HTTP host but leaves the HiDiscovery configuration with no address.
    assertThat(hiDiscovery.getInetAddress()).isNull();
    repo.deleteAll();
    // deleteAll leaves nothing to find for the source device.
    assertThat(repo.findAllAgentConfigurationByDeviceId(source)).isEmpty();
  }

  @Test
  void mergeMovesTheHttpConfigurationToADestinationWithoutOne() throws Exception {
    AgentConfigurationHttp http = http(source, "127.0.0.3", "admin", "fp");
    AgentConfigurationHiDiscovery hiDiscovery = new AgentConfigurationHiDiscovery(destination, InetAddress.getByName("127.0.0.4"));
    repo.save(http);
    repo.save(hiDiscovery);

    // Merging a device into itself leaves its configuration where it was.
    repo.mergeAgentConfigs(source, source);
    assertThat(repo.findAllAgentConfigurationByDeviceId(source)).containsExactly(http);
    // The destination has only a HiDiscovery configuration, so the HTTP one moves: it is listed
    // after the destination's entry, its deviceId becomes the destination, and the HiDiscovery
    // address takes its host 127.0.0.3.
    repo.mergeAgentConfigs(source, destination);

    assertThat(repo.findAllAgentConfigurationByDeviceId(source)).isEmpty();
    assertThat(repo.findAllAgentConfigurationByDeviceId(destination)).containsExactly(hiDiscovery, http);
    assertThat(http.getDeviceId()).isEqualTo(destination);
    assertThat(hiDiscovery.getInetAddress()).isEqualTo(InetAddress.getByName("127.0.0.3"));
  }

  @Test
  void mergeUpdatesTheDestinationsHttpConfiguration() throws Exception {
    repo.save(http(source, "127.0.0.5", "operator", "fp-new"));
    AgentConfigurationHttp kept = http(destination, "127.0.0.6", "admin", "fp-old");
    repo.save(kept);

    repo.mergeAgentConfigs(source, destination);

    // With an HTTP configuration on both sides, the destination keeps its own instance instead of
    // gaining the source's.
    assertThat(repo.findAllAgentConfigurationByDeviceId(destination)).containsExactly(kept);
    // That kept instance takes the source's host, user, password and fingerprint.
    assertThat(kept).extracting("host", "username", "password", "fingerprint")
        .containsExactly(InetAddress.getByName("127.0.0.5"), "operator", "secret-operator", "fp-new");
  }
}
