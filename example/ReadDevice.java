/*
 * Registers the device at the host and port given as the two arguments under a fresh random id,
 * then prints its firmware version, serial number and MAC address. main starts the library's
 * Spring context and saves one HTTP agent configuration for each of the two types. It then asks
 * three function blocks in turn, blocking on each. A runtime failure is printed unwrapped, and
 * once the context has started it is closed in every case.
 */
package example;

import com.brarilix.southbound.SouthboundConfiguration;
import com.brarilix.southbound.functionblocks.firmwareversion.FirmwareVersionFunctionBlock;
import com.brarilix.southbound.functionblocks.macaddress.MacAddressFunctionBlock;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp.Type;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp.Vendor;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationRepository;
import com.brarilix.southbound.functionblocks.serialnumber.SerialNumberFunctionBlock;

import java.net.InetAddress;
import java.util.UUID;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import reactor.core.Exceptions;

/**
 * Reads the firmware version, serial number and MAC address of the device at HOST PORT.
 */
public class ReadDevice {

  public static void main(String[] args) throws Exception {
    InetAddress host = InetAddress.getByName(args[0]);
    int port = Integer.parseInt(args[1]);
    UUID deviceId = UUID.randomUUID();

    var context = new AnnotationConfigApplicationContext(SouthboundConfiguration.class);
    try {
      var repository = context.getBean(AgentConfigurationRepository.class);
      // Both types are stored for the same device, so each function block can pick whichever
      // configuration one of its implementations serves and supports.
      for (Type type : new Type[] {Type.PLAIN, Type.MOPS}) {
        var config = new AgentConfigurationHttp(deviceId, type, false, host, port, 10_000, null, "admin", "private");
        config.setVendor(Vendor.HIRSCHMANN);
        repository.save(config);
      }
      System.out.println("firmware version: "
          + context.getBean(FirmwareVersionFunctionBlock.class).getData(deviceId).block().getFirmwareVersion());
      System.out.println("serial number:    "
          + context.getBean(SerialNumberFunctionBlock.class).getData(deviceId).block().getSerialNumber());
      System.out.println("MAC address:      "
          + context.getBean(MacAddressFunctionBlock.class).getData(deviceId).block().getMacAddress());
    } catch (RuntimeException e) {
      // block() wraps a checked error such as SouthboundException in a RuntimeException; unwrap
      // gives back the original, so its key shows in the output.
      System.out.println(Exceptions.unwrap(e));
    } finally {
      context.close();
    }
  }
}
