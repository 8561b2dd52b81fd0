/*
 * Drives SaveConfigImplementationSql against the device's MIB and plays the device's side of a
 * save by changing the file-management rows in SQL: action status, activation and action results,
 * and NVM state. ActionRuns is an H2 trigger that marks the action as running with status 2
 * whenever the action entry is updated, and laterInMib schedules SQL after a delay, so a test can
 * let a save start, see it running and then end it. Each test first reads through getData so the
 * MIB exists before any SQL runs.
 */
package com.brarilix.southbound.functionblocks.saveconfig;

import static org.assertj.core.api.Assertions.assertThat;

import com.brarilix.southbound.DeviceTestSupport;
import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp.Type;

import device.StandInDevice;

import java.net.InetAddress;
import java.sql.Connection;
import java.time.Duration;
import java.util.UUID;

import org.h2.api.Trigger;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import reactor.core.publisher.Mono;

class SaveConfigImplementationSqlTest extends DeviceTestSupport {

  SaveConfigImplementationSql saveConfig;
  AgentConfigurationHttp config;

  /**
   * Stands for the device starting the copy action when it is triggered.
   */
  public static class ActionRuns implements Trigger {
    @Override
    public void fire(Connection connection, Object[] oldRow, Object[] newRow) throws java.sql.SQLException {
      // Sets status 2 for the whole group on every updated action row, so once the save writes the
      // action entry the action reads as running.
      connection.createStatement().execute("update hm2FileMgmtActionGroup set hm2FMActionStatus = 2");
    }
  }

  @BeforeEach
  void connect() {
    saveConfig = bean(SaveConfigImplementationSql.class);
    config = config(Type.MOPS, "private");
    saveConfig.getData(config).block();
  }

  void laterInMib(String sql) {
    // 1500 ms is the default delay.
    laterInMib(1500, sql);
  }

  void laterInMib(long millis, String sql) {
    // Runs on a reactor timer thread without blocking the test; an SQLException there is wrapped
    // in IllegalStateException on that thread, not thrown from the test method.
    Mono.delay(Duration.ofMillis(millis)).subscribe(tick -> {
      try {
        mib(sql);
      } catch (java.sql.SQLException e) {
        throw new IllegalStateException(e);
      }
    });
  }

  @Test
  void saveIsPolledUntilTheActionEnds() throws Exception {
    mib("create trigger runs after update on hm2FMActionEntry for each row call '" + ActionRuns.class.getName() + "'");
    // After 1.5 seconds status 1 ends the running action and with it the polling.
    laterInMib("update hm2FileMgmtActionGroup set hm2FMActionStatus = 1");
    long start = System.nanoTime();

    saveConfig.setData(config, new SaveConfigDto()).block();

    // The save can only return after that update, so it must take more than one second.
    assertThat(Duration.ofNanos(System.nanoTime() - start)).isGreaterThan(Duration.ofSeconds(1));
  }

  @Test
  void activationErrorFailsTheSave() throws Exception {
    // No trigger is set here, so the status stays as the MIB starts and only the activation result
    // is 2.
    mib("update hm2FileMgmtActionGroup set hm2FMActionActivateResult = 2");

    assertKey(saveConfig.setData(config, new SaveConfigDto()), ErrorKey.FAILED);
  }

  @Test
  void activationErrorFailsTheSaveAfterAnEarlierSaveWasPolled() throws Exception {
    // Runs a full polled save first, leaving the status at 1.
    saveIsPolledUntilTheActionEnds();
    // Without the trigger the second save does not see the action running again.
    mib("drop trigger runs");
    mib("update hm2FileMgmtActionGroup set hm2FMActionActivateResult = 2, hm2FMActionResult = 2");

    assertKey(saveConfig.setData(config, new SaveConfigDto()), ErrorKey.FAILED);
  }

  @Test
  void aSaveOnAnotherDeviceLeavesAPollThatSawTheActionRunning() throws Exception {
    // A second device with its own MIB on another port; only the first device gets the trigger and
    // the delayed updates.
    StandInDevice other = StandInDevice.start(0, false);
    try {
      AgentConfigurationHttp otherConfig = new AgentConfigurationHttp(UUID.randomUUID(), Type.MOPS, false,
          InetAddress.getLoopbackAddress(), other.getPort(), 5000, null, "admin", "private");
      otherConfig.setVendor(config.getVendor());
      mib("create trigger runs after update on hm2FMActionEntry for each row call '" + ActionRuns.class.getName() + "'");
      // Timeline: at 0 the first save starts and sees the action running, at 500 ms its activation
      // result becomes 2, at 1500 ms the save on the other device starts, and at 2500 ms the first
      // device's status becomes 1.
      laterInMib(500, "update hm2FileMgmtActionGroup set hm2FMActionActivateResult = 2");
      laterInMib(2500, "update hm2FileMgmtActionGroup set hm2FMActionStatus = 1");

      // block throws if either save errors, so both saves must complete, and the other device's
      // save must not disturb the first one's poll.
      Mono.when(saveConfig.setData(config, new SaveConfigDto()),
          Mono.delay(Duration.ofMillis(1500)).then(saveConfig.setData(otherConfig, new SaveConfigDto()))).block();
    } finally {
      other.stop();
    }
  }

  @Test
  void saveWhileAnActionRunsIsBusy() throws Exception {
    // Status 2 before the save starts means an action is already running, so the save is refused
    // with BUSY.
    mib("update hm2FileMgmtActionGroup set hm2FMActionStatus = 2");

    assertKey(saveConfig.setData(config, new SaveConfigDto()), ErrorKey.BUSY);
  }

  @Test
  void busyNvmStateIsRetried() throws Exception {
    // NVM state stays 3 for 1.5 seconds and then becomes 1; getData has to wait out state 3 and
    // then report no unsaved changes.
    mib("update hm2FileMgmtStatusGroup set hm2FMNvmState = 3");
    laterInMib("update hm2FileMgmtStatusGroup set hm2FMNvmState = 1");

    assertThat(saveConfig.getData(config).block().getUnsavedChanges()).isFalse();
  }
}
