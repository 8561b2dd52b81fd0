/*
 * Checks the HTTP-side jobs against the test device: firmware version and system name read from
 * deviceInfo.xml, a DEVICE_ERROR when that body is not XML, detecting and completing a first
 * password change for MOPS and JSON_RPC, and reading an upload result page. Tests that need a
 * pending password change restart the device with that flag.
 */
package com.brarilix.southbound;

import static org.assertj.core.api.Assertions.assertThat;

import com.brarilix.southbound.functionblocks.XmlPropertiesExtractor;
import com.brarilix.southbound.functionblocks.firmwareversion.FirmwareVersionFunctionBlock;
import com.brarilix.southbound.functionblocks.firmwareversion.FirmwareVersionImplementationHttp;
import com.brarilix.southbound.functionblocks.fpc.FpcDto;
import com.brarilix.southbound.functionblocks.fpc.FpcImplementationMops;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp.Type;
import com.brarilix.southbound.functionblocks.systemname.SystemNameImplementationHttp;

import com.sun.net.httpserver.HttpServer;

import device.StandInDevice;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class HttpJobsTest extends DeviceTestSupport {

  @Test
  void firmwareVersionAndSystemNameAreReadFromDeviceInfo() {
    // The firmware block takes only a device id, so the configuration is stored first; the system
    // name implementation is called with the configuration itself.
    AgentConfigurationHttp plain = stored(Type.PLAIN);

    assertThat(bean(FirmwareVersionFunctionBlock.class).getData(deviceId).block().getFirmwareVersion())
        .isEqualTo(StandInDevice.FIRMWARE_VERSION);
    // The device sends the name as space-separated hex codes of its characters, so this expects
    // the read to turn them back into SYSTEM_NAME.
    assertThat(bean(SystemNameImplementationHttp.class).getData(plain).block().getSystemName())
        .isEqualTo(StandInDevice.SYSTEM_NAME);
  }

  @Test
  void anUnreadableDeviceInfoIsADeviceError() throws Exception {
    // This server answers every path with 200 and the 7 bytes of not xml, so the request succeeds
    // and only parsing the body can fail.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, 7);
      exchange.getResponseBody().write("not xml".getBytes());
      exchange.close();
    });
    server.start();
    try {
      AgentConfigurationHttp plain = config(Type.PLAIN, "private");
      // Moves the configuration off the test device onto this server's port.
      plain.setPort(server.getAddress().getPort());

      assertKey(bean(FirmwareVersionImplementationHttp.class).getData(plain), ErrorKey.DEVICE_ERROR);
      assertKey(bean(SystemNameImplementationHttp.class).getData(plain), ErrorKey.DEVICE_ERROR);
    } finally {
      // Runs even when an assertion failed, so the port is released.
      server.stop(0);
    }
  }

  @ParameterizedTest
  @EnumSource(value = Type.class, names = {"MOPS", "JSON_RPC"})
  void firstPasswordChangeIsDetectedAndDone(Type type) throws Exception {
    FpcImplementationMops fpc = bean(FpcImplementationMops.class);
    // The device from startDevice has no pending change, so the feature is reported as
    // unsupported.
    assertThat(fpc.supportsFeature(config(type, "private")).block()).isFalse();
    device.stop();
    // The restarted device listens on a new free port, so config must be called again after this.
    device = StandInDevice.start(0, true);
    AgentConfigurationHttp config = config(type, "private");
    assertThat(fpc.supportsFeature(config).block()).isTrue();
    assertThat(fpc.getData(config).block()).isNotNull();

    // Changes the device's password from private to changed, which also clears its pending flag.
    fpc.setData(config, new FpcDto("changed")).block();

    // Logging in with the new password now succeeds without a change request, so the feature is no
    // longer reported.
    assertThat(fpc.supportsFeature(config(type, "changed")).block()).isFalse();
  }

  @Test
  void askingForTheFirstPasswordChangeKeepsTheStoredCredentials() throws Exception {
    device.stop();
    device = StandInDevice.start(0, true);
    // kept differs from the device's password private, so the device refuses the login.
    AgentConfigurationHttp config = config(Type.MOPS, "kept");

    assertThat(bean(FpcImplementationMops.class).getData(config).block()).isNotNull();

    // getData must leave the password in the configuration it was given unchanged.
    assertThat(config.getPassword()).isEqualTo("kept");
  }

  @Test
  void uploadResultPageIsRead() throws Exception {
    // The uploadResult element sits inside HTML; each getter takes the text of one child, the last
    // from param/para.
    String page = "<html><head><title>upload</title></head><body><uploadResult><errorToken>E_SIG</errorToken>"
        + "<errorText>signature invalid</errorText><param><para>fw.bin</para></param></uploadResult></body></html>";
    XmlPropertiesExtractor extractor = bean(XmlPropertiesExtractor.class);

    assertThat(extractor.getErrorToken(page)).isEqualTo("E_SIG");
    assertThat(extractor.getErrorText(page)).isEqualTo("signature invalid");
    assertThat(extractor.getParam(page)).isEqualTo("fw.bin");
  }
}
