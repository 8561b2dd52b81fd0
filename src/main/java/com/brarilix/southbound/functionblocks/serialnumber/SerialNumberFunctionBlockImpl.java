package com.brarilix.southbound.functionblocks.serialnumber;

import com.brarilix.southbound.functionblocks.BaseFunctionBlock;
import com.brarilix.southbound.functionblocks.FunctionBlockImplementationSupportRepository;
import com.brarilix.southbound.functionblocks.Implementation;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This functionblock extracts the serial number from the connected device, or sets a serial number on a device if
 * supported by the protocol / implementation of the connected device.
 */
@Component
public class SerialNumberFunctionBlockImpl extends BaseFunctionBlock<SerialNumberDto> implements SerialNumberFunctionBlock {
    protected SerialNumberFunctionBlockImpl(@Autowired List<Implementation<SerialNumberDto>> implementations,
            @Autowired FunctionBlockImplementationSupportRepository implementationSupportRepository,
            @Autowired AgentConfigurationRepository repo) {
        super(implementations, implementationSupportRepository, repo);
    }

    @Override
    public String getFunctionName() {
        return "serial-number";
    }
}
