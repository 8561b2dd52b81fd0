/*
 * Exercises the MIB-backed function blocks against the test device's H2 database, mostly once for
 * each configuration type, MOPS and JSON_RPC. The starting values differ by type, so each
 * parameterized test picks its expectation from the type. Blocks addressed by device id need a
 * stored configuration, while implementation classes take a configuration directly. Writes are
 * checked by reading the value back.
 */
package com.brarilix.southbound;

import static org.assertj.core.api.Assertions.assertThat;

import com.brarilix.southbound.functionblocks.allowunsignedfirmware.AllowUnsignedFirmwareDto;
import com.brarilix.southbound.functionblocks.allowunsignedfirmware.AllowUnsignedFirmwareSql;
import com.brarilix.southbound.functionblocks.hidiscoverymode.HiDiscoveryMode;
import com.brarilix.southbound.functionblocks.hidiscoverymode.HiDiscoveryModeDto;
import com.brarilix.southbound.functionblocks.hidiscoverymode.HiDiscoveryModeImplementationSql;
import com.brarilix.southbound.functionblocks.ipv4.Ipv4Dto;
import com.brarilix.southbound.functionblocks.ipv4.Ipv4ImplementationSql;
import com.brarilix.southbound.functionblocks.ipv6.Ipv6Dto;
import com.brarilix.southbound.functionblocks.ipv6.Ipv6FunctionBlock;
import com.brarilix.southbound.functionblocks.ipv6.Ipv6ListDto;
import com.brarilix.southbound.functionblocks.macaddress.MacAddressFunctionBlock;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp.Type;
import com.brarilix.southbound.functionblocks.productfamily.ProductFamilyFunctionBlock;
import com.brarilix.southbound.functionblocks.reboot.RebootDto;
import com.brarilix.southbound.functionblocks.reboot.RebootImplementationSql;
import com.brarilix.southbound.functionblocks.saveconfig.SaveConfigDto;
import com.brarilix.southbound.functionblocks.saveconfig.SaveConfigImplementationSql;
import com.brarilix.southbound.functionblocks.secureboot.SecureBootImplementationSql;
import com.brarilix.southbound.functionblocks.secureboot.SecureBootStatus;
import com.brarilix.southbound.functionblocks.serialnumber.SerialNumberFunctionBlock;
import com.brarilix.southbound.functionblocks.signaling.SignalingDto;
import com.brarilix.southbound.functionblocks.signaling.SignalingImplementationSql;

import java.net.InetAddress;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class SqlJobsTest extends DeviceTestSupport {

  @ParameterizedTest
  @EnumSource(value = Type.class, names = {"MOPS", "JSON_RPC"})
  void functionBlocksReadMacAddressSerialNumberAndProductFamily(Type type) {
    stored(type);
    // The MIB holds different data per type, for example the MAC address ends in 01 for MOPS and
    // 02 for JSON_RPC.
    boolean mops = type == Type.MOPS;
    assertThat(bean(MacAddressFunctionBlock.class).getData(deviceId).block().getMacAddress())
        .isEqualTo(mops ? "0A:00:27:00:00:01" : "0A:00:27:00:00:02");
    assertThat(bean(SerialNumberFunctionBlock.class).getData(deviceId).block().getSerialNumber())
        .isEqualTo(mops ? "SI0000000001" : "SI0000000002");
    assertThat(bean(ProductFamilyFunctionBlock.class).getData(deviceId).block().getProductFamily())
        .isEqualTo(mops ? "StandIn Rail Switch" : "StandIn Board");
  }

  @Test
  void ipv6AddressIsAddedAndRead() throws Exception {
    stored(Type.MOPS);
    Ipv6FunctionBlock ipv6 = bean(Ipv6FunctionBlock.class);
    // Before any change the first address is link-local fe80::1, of link-layer origin, with its
    // EUI flag set.
    Ipv6Dto linkLocal = ipv6.getData(deviceId).block().getAddresses().get(0);
    assertThat(linkLocal.getIpAddress()).isEqualTo(InetAddress.getByName("fe80::1"));
    assertThat(linkLocal.getOrigin()).isEqualTo(Ipv6Dto.Origin.LINKLAYER);
    assertThat(linkLocal.getEui()).isTrue();

    // Adds 2001:db8::5 with prefix length 64 and fd12:3456::7 with prefix length 20.
    ipv6.setData(deviceId, new Ipv6ListDto(List.of(new Ipv6Dto(InetAddress.getByName("2001:db8::5"), 64, true, null, false),
        new Ipv6Dto(InetAddress.getByName("fd12:3456::7"), 20, true, null, false)))).block();

    // The added addresses follow the link-local one, at indexes 1 and 2, in the order they were
    // given.
    List<Ipv6Dto> added = ipv6.getData(deviceId).block().getAddresses().subList(1, 3);
    assertThat(added).extracting(Ipv6Dto::getIpAddress)
        .containsExactly(InetAddress.getByName("2001:db8::5"), InetAddress.getByName("fd12:3456::7"));
    assertThat(added).extracting(Ipv6Dto::getPrefixLength).containsExactly(64, 20);
    // Deletes both rows by their prefix column, which holds each address masked to its prefix
    // length: 2001:db8::5/64 keeps 2001:0db8:0000:0000 and zeroes the rest, fd12:3456::7/20 keeps
    // fd12 plus the 3 of 3456, giving fd12:3000::.
    mib("delete from hm2NetIPv6LocalAddrEntry where hm2NetIPv6LocalAddrPrefix in"
        + " (X'20010db8000000000000000000000000', X'fd123000000000000000000000000000')");
    // Only the link-local address remains, so each read reflects the MIB's current rows.
    assertThat(ipv6.getData(deviceId).block().getAddresses()).hasSize(1);
  }

  @ParameterizedTest
  @EnumSource(value = Type.class, names = {"MOPS", "JSON_RPC"})
  void ipv4SettingsAreRead(Type type) throws Exception {
    // The configuration is not stored; the implementation works from the one it is given.
    Ipv4Dto ipv4 = bean(Ipv4ImplementationSql.class).getData(config(type, "private")).block();
    boolean mops = type == Type.MOPS;
    assertThat(ipv4).isEqualTo(new Ipv4Dto(InetAddress.getByName(mops ? "192.0.2.10" : "192.0.2.11"), mops ? 24 : 25,
        InetAddress.getByName("192.0.2.1"), mops ? "none" : "dhcp"));
  }

  @ParameterizedTest
  @EnumSource(value = Type.class, names = {"MOPS", "JSON_RPC"})
  void hiDiscoveryModeIsReadAndSet(Type type) {
    AgentConfigurationHttp config = config(type, "private");
    HiDiscoveryModeImplementationSql hiDiscovery = bean(HiDiscoveryModeImplementationSql.class);
    // The starting mode differs by type; setting OFF and reading again checks that the write
    // reached the MIB.
    assertThat(hiDiscovery.getData(config).block().getHiDiscoveryMode())
        .isEqualTo(type == Type.MOPS ? HiDiscoveryMode.READ_WRITE : HiDiscoveryMode.READ_ONLY);

    hiDiscovery.setData(config, new HiDiscoveryModeDto(HiDiscoveryMode.OFF)).block();

    assertThat(hiDiscovery.getData(config).block().getHiDiscoveryMode()).isEqualTo(HiDiscoveryMode.OFF);
  }

  @ParameterizedTest
  @EnumSource(value = Type.class, names = {"MOPS", "JSON_RPC"})
  void signalingIsReadAndSwitched(Type type) {
    AgentConfigurationHttp config = config(type, "private");
    SignalingImplementationSql signaling = bean(SignalingImplementationSql.class);
    // Signaling starts off for both types and must read back as on after setting true.
    assertThat(signaling.getData(config).block().getSignaling()).isFalse();

    signaling.setData(config, new SignalingDto(true)).block();

    assertThat(signaling.getData(config).block().getSignaling()).isTrue();
  }

  @Test
  void allowUnsignedFirmwareIsReadAndSetAndSecureBootIsRead() {
    // Only a MOPS configuration is used here.
    AgentConfigurationHttp config = config(Type.MOPS, "private");
    AllowUnsignedFirmwareSql allowUnsigned = bean(AllowUnsignedFirmwareSql.class);
    assertThat(allowUnsigned.getData(config).block().isAllowUnsignedFirmware()).isFalse();

    allowUnsigned.setData(config, new AllowUnsignedFirmwareDto(true)).block();

    assertThat(allowUnsigned.getData(config).block().isAllowUnsignedFirmware()).isTrue();
    // Secure boot is read after the unsigned-firmware change and still reports ENABLED.
    assertThat(bean(SecureBootImplementationSql.class).getData(config).block().getSecureBootStatus())
        .isEqualTo(SecureBootStatus.ENABLED);
  }

  @ParameterizedTest
  @EnumSource(value = Type.class, names = {"MOPS", "JSON_RPC"})
  void configurationIsSaved(Type type) throws Exception {
    AgentConfigurationHttp config = config(type, "private");
    SaveConfigImplementationSql saveConfig = bean(SaveConfigImplementationSql.class);
    // Only the MOPS MIB is expected to start with unsaved changes; for JSON_RPC the flag is not
    // checked.
    if (type == Type.MOPS) {
      assertThat(saveConfig.getData(config).block().getUnsavedChanges()).isTrue();
    }

    // Passes when the save completes without error, since block throws otherwise.
    saveConfig.setData(config, new SaveConfigDto()).block();
  }

  @ParameterizedTest
  @EnumSource(value = Type.class, names = {"MOPS", "JSON_RPC"})
  void deviceReboots(Type type) {
    bean(RebootImplementationSql.class).setData(config(type, "private"), new RebootDto()).block();

    // JSON_RPC sends the reboot as one request to /jsonrpc, which the device logs; MOPS sends none
    // there.
    assertThat(device.getCalls()).hasSize(type == Type.MOPS ? 0 : 1);
  }
}
