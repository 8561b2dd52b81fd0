/*
 * Reports, from a non-volatile memory state, whether a device holds unsaved changes, and starts a
 * save action over an SQL channel for MOPS and JSON-RPC agents. getData queries that state and
 * retries while the device reports busy. On MOPS, setData reads the action group to confirm the
 * device is idle and to fetch an activate key, issues an update carrying that key, then polls the
 * action status until it leaves running, the poll budget runs out or the timeout fires. On
 * JSON-RPC it issues one fixed update. Connections come from the shared connection cache, and MOPS
 * query texts pass through resolveMibPrefix before running.
 */
package com.brarilix.southbound.functionblocks.saveconfig;

import com.brarilix.southbound.ConnectionCache;
import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.SqlImplementation;
import com.brarilix.southbound.functionblocks.model.AgentConfiguration;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.Exceptions;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.util.retry.Retry;

/**
 * Implementation for 'Save Config' function block over Sql channel
 */
@Component
public class SaveConfigImplementationSql implements SaveConfigImplementation, SqlImplementation {

    /**
     * Activate result codes read while polling after the update; checkSaveConfigOperation decides
     * when they count.
     */
    private static final int ACTION_ACTIVATE_RESULT_ERROR = 2;
    private static final int ACTION_ACTIVATE_RESULT_BUSY = 3;
    /**
     * Match values for the action row targeted by the MOPS update; createUpdateStmtMops writes
     * them into its where clause.
     */
    private static final int ACTION_TYPE = 2;
    private static final int ACTION_ITEM_TYPE = 10;
    private static final int ACTION_SOURCE_TYPE = 10;
    private static final int ACTION_DESTINATION_TYPE = 2;
    /**
     * Action status codes: setData requires idle before it updates, and polling keeps waiting
     * while the status is running.
     */
    private static final int DEVICE_IDLE = 1;
    private static final int DEVICE_RUNNING = 2;
    /**
     * Poll budget for one MOPS save: each poll spends one, so there are at most 40 polls about one
     * second apart, unless the overall timeout ends polling sooner.
     */
    private static final int MAX_CHECK_SAVE_CONFIG_RETRIES = 40;

    private static final String MOPS_QUERY = "select <vendor>FMNvmState as nvmState " +
            "from <vendor>FileMgmtStatusGroup";

    /**
     * Read before the MOPS update: the action must be idle, and its activate key goes into the
     * update statement.
     */
    static final String MOPS_QUERY_ACTIVATE_KEY = "select <vendor>FMActionStatus as actionStatus, " +
         "<vendor>FMActionActivateKey as actionActivateKey from <vendor>FileMgmtActionGroup";

    /**
     * Polled after the MOPS update; checkSaveConfigOperation reads its activate result and action
     * status columns.
     */
    static final String MOPS_QUERY_UPDATE_RESULT = "select <vendor>FMActionActivateResult as actionActivateResult, " +
            "<vendor>FMActionStatus as actionStatus, " +
            "<vendor>FMActionResult as actionResult, " +
            "<vendor>FMActionActivateResultText as actionActivateResultText, " +
            "<vendor>FMActionResultText as actionResultText " +
            "from <vendor>FileMgmtActionGroup;";

    /**
     * The JSON-RPC save is this single statement, and its update count must be exactly 1 for
     * setData to succeed.
     */
    private static final String JSON_UPDATE_STATEMENT = "update [icfg.control.copy.set] set Copy = true, SourceConfigType = 1, DestinationConfigType = 2";

    /**
     * Message carried by the busy and failed outcomes of setData; the error key tells them apart.
     */
    public static final String MSG_UPDATE_UNSUCCESSFUL = "update unsuccessful";

    private final ConnectionCache connectionCache;
    /**
     * Scheduler on which each status poll query is subscribed.
     */
    private Scheduler scheduler;

    public SaveConfigImplementationSql(@Autowired ConnectionCache connectionCache, @Autowired Scheduler scheduler) {
        this.connectionCache = connectionCache;
        this.scheduler = scheduler;
    }

    @Override
    public String[] getProtocols() {
        return new String[]{"httpmops", "httpjson-rpc"};
    }

    @Override
    public Mono<SaveConfigDto> getData(AgentConfiguration agentConfiguration) {
        // Only HTTP agents of MOPS type are served; any other configuration, JSON-RPC included,
        // fails with NOT_SUPPORTED.
        if (agentConfiguration instanceof AgentConfigurationHttp agentConfigurationHttp &&
                AgentConfigurationHttp.Type.MOPS.equals(agentConfigurationHttp.getType())) {
            // Only BUSY errors are retried, three times one second apart, so there are at most
            // four reads; if all report busy, the retry-exhausted wrapper is removed so the caller
            // gets the last BUSY SouthboundException itself.
            return retrieveData(agentConfiguration)
                    .retryWhen(Retry.fixedDelay(3, Duration.ofSeconds(1))
                            .filter(this::shouldRetry))
                    .onErrorMap(Exceptions::isRetryExhausted, Throwable::getCause);
        } else {
            return Mono.error(new SouthboundException(ErrorKey.NOT_SUPPORTED));
        }
    }

    @Override
    public Mono<Void> setData(AgentConfiguration agentConfiguration, SaveConfigDto data) {

        // The agent type picks the branch: MOPS runs a check, update and poll sequence, JSON-RPC
        // runs a single statement, and any other type ends in NOT_SUPPORTED.
        if (AgentConfigurationHttp.Type.MOPS.equals(getType(agentConfiguration))) {
            return connectionCache.getConnection(agentConfiguration)
                    .flatMap(con ->
                            executeQuery(con, getTimeout(agentConfiguration),
                                    resolveMibPrefix(MOPS_QUERY_ACTIVATE_KEY,
                                            agentConfiguration))
                                    .flatMap(resultSet -> {
                                        try {
                                            // The device must be idle before a new action is
                                            // activated; any other status, running included, ends
                                            // here with BUSY and nothing is updated.
                                            Integer actionStatus = resultSet.getObject("actionStatus", Integer.class);
                                            if (actionStatus != DEVICE_IDLE) {
                                                return Mono.error(
                                                        new SouthboundException(MSG_UPDATE_UNSUCCESSFUL, ErrorKey.BUSY));
                                            }
                                            // The activate key becomes the activate value of the
                                            // update statement built next.
                                            return Mono.just(resultSet.getObject("actionActivateKey", Integer.class));
                                        } catch (SQLException e) {
                                            return Mono.error(new SouthboundException(e, ErrorKey.SQL));
                                        }
                                    })
                                    .flatMap(activateKey ->
                                            executeStatement(con,
                                                    getTimeout(agentConfiguration),
                                                    resolveMibPrefix(createUpdateStmtMops(activateKey),
                                                            agentConfiguration)))
                    .flatMap(updateCount -> checkSaveConfigOperationWithRetry(con, MAX_CHECK_SAVE_CONFIG_RETRIES,
                            getTimeout(agentConfiguration),
                            agentConfiguration)
                            .flatMap(updateSuccessful -> {
                                // Success needs both a poll that ends with the action no longer
                                // running and an update that touched exactly one row; for example,
                                // a finished poll after an update count of 0 still fails with
                                // FAILED.
                                if (Boolean.TRUE.equals(updateSuccessful)) {
                                    if (updateCount == 1) {
                                        return Mono.empty();
                                    } else {
                                        return Mono.error(
                                                new SouthboundException(MSG_UPDATE_UNSUCCESSFUL,
                                                        ErrorKey.FAILED));
                                    }
                                } else  {
                                    // A false poll result means either that a 2 or 3 activate
                                    // result was seen before any running status, or that the poll
                                    // budget ran out.
                                    return Mono.error(new SouthboundException(MSG_UPDATE_UNSUCCESSFUL,
                                            ErrorKey.FAILED));
                                }
                            })));

        } else if (AgentConfigurationHttp.Type.JSON_RPC.equals(getType(agentConfiguration))) {
            return connectionCache.getConnection(agentConfiguration)
                    .flatMap(con -> executeStatement(con, getTimeout(agentConfiguration),
                            JSON_UPDATE_STATEMENT))
                    .flatMap(updateCount -> {
                        // Exactly one updated row counts as success; 0 or more than 1 yields
                        // FAILED.
                        if (updateCount == 1) {
                            return Mono.empty();
                        } else {
                            return Mono.error(
                                    new SouthboundException(MSG_UPDATE_UNSUCCESSFUL, ErrorKey.FAILED));
                        }
                    });
        }
        // Reached only when the type is neither MOPS nor JSON-RPC.
        return Mono.error(new SouthboundException(ErrorKey.NOT_SUPPORTED));

    }

    private Mono<Boolean> checkSaveConfigOperationWithRetry(Connection con, int totalRetries,
                                                            int timeout,
                                                            AgentConfiguration agentConfiguration) {
        // The timeout, in seconds from the agent configuration, bounds the whole polling chain
        // rather than each poll. With a 10 second timeout, polling stops after about ten polls
        // even though 40 are allowed, and the caller gets a timeout error instead of false.
        return checkSaveConfigOperation(con, totalRetries, timeout, agentConfiguration, false)
                .timeout(Duration.ofSeconds(timeout));
    }

    /**
     * activateResultCheck is false when a save starts polling and true once a poll of this save
     * saw the action running. From then on, error or busy results no longer end polling early.
     */
    private Mono<Boolean> checkSaveConfigOperation(Connection con, int remainingRetries, int timeout,
                                                   AgentConfiguration agentConfiguration,
                                                   boolean activateResultCheck) {
        // The interval also sets how much each poll takes from the budget, so the budget counts
        // seconds of waiting; starting at 40, polls run at 40 down to 1 and the call at 0 returns
        // false.
        int retryIntervalSeconds = 1;
        // Once the budget is spent, the save is reported as not confirmed rather than as an error.
        if (remainingRetries <= 0) {
            return Mono.just(false);
        }
        return executeQuery(con, timeout,
                resolveMibPrefix(MOPS_QUERY_UPDATE_RESULT, agentConfiguration))
                .subscribeOn(scheduler)
                .flatMap(resultSet -> {
           try {
                // Codes 2 and 3 end polling as failed only before any running status was seen.
                Integer activateResult = resultSet.getObject("actionActivateResult",Integer.class);
                Integer actionStatus = resultSet.getObject("actionStatus", Integer.class);
                if (!activateResultCheck && activateResult != null &&
                        (ACTION_ACTIVATE_RESULT_ERROR == activateResult ||
                        ACTION_ACTIVATE_RESULT_BUSY == activateResult)) {
                    return Mono.just(false);
                }
                // Later polls pass true: if the first poll shows running and the next shows
                // activate result 2 with idle status, the result is true, not false.
                if (actionStatus == null || DEVICE_RUNNING == actionStatus) {
                    // action still running or status unknown: poll again after the interval
                    return Mono.delay(Duration.ofSeconds(retryIntervalSeconds))
                        .then(checkSaveConfigOperation(con, remainingRetries -
                                retryIntervalSeconds, timeout, agentConfiguration, true));
                }
               // A known status that is not running, with no early failure code, counts as a
               // completed save.
               return Mono.just(true);
            } catch (SQLException sqlException) {
                // A read failure ends polling with an SQL-keyed error instead of polling again.
                return Mono.error(new SouthboundException(sqlException, ErrorKey.SQL));
            }
        });
    }

    /**
     * Each retry from getData resubscribes to this whole chain, so the state is queried again on
     * every attempt.
     */
    private Mono<SaveConfigDto> retrieveData(AgentConfiguration agentConfiguration) {
        return connectionCache.getConnection(agentConfiguration)
                .flatMap(con -> executeQuery(con, getTimeout(agentConfiguration),
                        resolveMibPrefix(MOPS_QUERY, agentConfiguration)))
                .flatMap(resultSet -> {
                    try {
                        // Stays null when nvmState is null or is not 1, 2 or 3, so the DTO then
                        // carries no answer.
                        Boolean unsavedChanges = null;
                        Integer result = resultSet.getObject("nvmState", Integer.class);
                        if (result != null) {
                            if (result == 1) {
                                unsavedChanges = false;
                            } else if (result == 2) {
                                unsavedChanges = true;
                            } else if (result == 3) {
                                // BUSY is the key shouldRetry accepts, so getData retries this
                                // state.
                                return Mono.error(new SouthboundException("device is busy", ErrorKey.BUSY));
                            }
                        }

                        return Mono.just(new SaveConfigDto(unsavedChanges));
                    } catch (SQLException sqlException) {
                        return Mono.error(new SouthboundException(sqlException, ErrorKey.SQL));
                    }
                });
    }

    /**
     * Retry filter for getData: only a SouthboundException keyed BUSY qualifies; errors with any
     * other key or type pass straight through.
     */
    private boolean shouldRetry(Throwable throwable) {
        return (throwable instanceof SouthboundException) &&
                ErrorKey.BUSY.equals(((SouthboundException) throwable).getKey());
    }

    /**
     * Example: activate key 7 gives FMActionActivate=7 where FMActionType=2 and
     * FMActionItemType=10 and FMActionSourceType=10 and FMActionDestinationType=2, each name still
     * carrying the <vendor> prefix for resolveMibPrefix.
     */
    private String createUpdateStmtMops(int activateKey) {
        return "update <vendor>FMActionEntry set <vendor>FMActionActivate=" + activateKey + " where " +
                "<vendor>FMActionType=" + ACTION_TYPE +
                " and <vendor>FMActionItemType=" + ACTION_ITEM_TYPE +
                " and <vendor>FMActionSourceType=" + ACTION_SOURCE_TYPE +
                " and <vendor>FMActionDestinationType=" + ACTION_DESTINATION_TYPE;
    }

}
