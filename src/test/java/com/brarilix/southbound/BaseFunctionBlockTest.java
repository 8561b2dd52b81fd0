/*
 * Tests how BaseFunctionBlock picks an implementation. One test expects NOT_SUPPORTED both after
 * stored(Type.PLAIN) and for an id with no configurations. The other builds a block from two stub
 * implementations and counts supportsFeature calls across two reads.
 */
package com.brarilix.southbound;

import static org.assertj.core.api.Assertions.assertThat;

import com.brarilix.southbound.functionblocks.BaseFunctionBlock;
import com.brarilix.southbound.functionblocks.FunctionBlockImplementationSupportRepository;
import com.brarilix.southbound.functionblocks.Implementation;
import com.brarilix.southbound.functionblocks.macaddress.MacAddressFunctionBlock;
import com.brarilix.southbound.functionblocks.model.AgentConfiguration;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationRepository;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp.Type;
import com.brarilix.southbound.functionblocks.serialnumber.SerialNumberDto;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Mono;

class BaseFunctionBlockTest extends DeviceTestSupport {

  @Test
  void deviceWithoutServedProtocolIsNotSupported() {
    stored(Type.PLAIN);

    assertKey(bean(MacAddressFunctionBlock.class).getData(deviceId), ErrorKey.NOT_SUPPORTED);
    // A random id has no configurations, so the search is empty and ends in NOT_SUPPORTED.
    assertKey(bean(MacAddressFunctionBlock.class).getData(UUID.randomUUID()), ErrorKey.NOT_SUPPORTED);
  }

  @Test
  void supportIsProbedOncePerDeviceAndFunction() {
    stored(Type.MOPS);
    stored(Type.JSON_RPC);
    AtomicInteger probes = new AtomicInteger();
    // A fresh support repository starts with no remembered protocol, so the first read must probe.
    BaseFunctionBlock<SerialNumberDto> block = new BaseFunctionBlock<>(
        List.of(probed("httpmops", false, probes), probed("httpjson-rpc", true, probes)),
        new FunctionBlockImplementationSupportRepository(), bean(AgentConfigurationRepository.class)) {
      @Override
      public String getFunctionName() {
        return "probed";
      }
    };

    assertThat(block.getData(deviceId).block().getSerialNumber()).isEqualTo("httpjson-rpc");
    assertThat(block.getData(deviceId).block().getSerialNumber()).isEqualTo("httpjson-rpc");
    // With the MOPS configuration stored first, the first read probes httpmops (no) and then
    // httpjson-rpc (yes). The second read finds httpjson-rpc remembered and probes nothing, giving
    // 2.
    assertThat(probes).hasValue(2);
  }

  /**
   * getData echoes the configuration's protocol as the serial number, which shows the test which
   * configuration was chosen.
   */
  static Implementation<SerialNumberDto> probed(String protocol, boolean supported, AtomicInteger probes) {
    return new Implementation<>() {
      public String[] getProtocols() {
        return new String[] {protocol};
      }

      public Mono<SerialNumberDto> getData(AgentConfiguration agentConfiguration) {
        return Mono.just(new SerialNumberDto(agentConfiguration.getProtocol()));
      }

      public Mono<Void> setData(AgentConfiguration agentConfiguration, SerialNumberDto data) {
        return Mono.empty();
      }

      public Mono<Boolean> supportsFeature(AgentConfiguration agentConfiguration) {
        probes.incrementAndGet();
        return Mono.just(supported);
      }
    };
  }
}
