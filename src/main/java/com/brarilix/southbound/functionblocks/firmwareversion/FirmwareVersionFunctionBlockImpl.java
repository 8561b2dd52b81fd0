/*
 * Registers the firmware version function block as a Spring component. It passes every injected
 * Implementation for FirmwareVersionDto, the implementation support repository and the agent
 * configuration repository to BaseFunctionBlock. The only behaviour it adds is naming the
 * function.
 */
package com.brarilix.southbound.functionblocks.firmwareversion;

import com.brarilix.southbound.functionblocks.BaseFunctionBlock;
import com.brarilix.southbound.functionblocks.FunctionBlockImplementationSupportRepository;
import com.brarilix.southbound.functionblocks.Implementation;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FirmwareVersionFunctionBlockImpl  extends BaseFunctionBlock<FirmwareVersionDto> implements FirmwareVersionFunctionBlock {

    protected FirmwareVersionFunctionBlockImpl(@Autowired List<Implementation<FirmwareVersionDto>> implementations,
                                               @Autowired FunctionBlockImplementationSupportRepository implementationSupportRepository,
                                               @Autowired AgentConfigurationRepository repo) {
        super(implementations, implementationSupportRepository, repo);
    }

    @Override
    public String getFunctionName() {
        // Fixed function name for this block; it is a plain string, so any code comparing against
        // it depends on this exact spelling.
        return "firmware-version";
    }
}
