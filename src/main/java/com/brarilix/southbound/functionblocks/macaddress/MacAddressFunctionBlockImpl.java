/*
 * Registers the "mac-address" function block as a Spring bean. Spring injects every
 * Implementation<MacAddressDto> bean, such as the SQL one, together with the support and
 * agent-configuration repositories. The constructor passes them unchanged to BaseFunctionBlock, so
 * this class supplies only its function name.
 */
package com.brarilix.southbound.functionblocks.macaddress;

import com.brarilix.southbound.functionblocks.BaseFunctionBlock;
import com.brarilix.southbound.functionblocks.FunctionBlockImplementationSupportRepository;
import com.brarilix.southbound.functionblocks.Implementation;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MacAddressFunctionBlockImpl extends BaseFunctionBlock<MacAddressDto> implements MacAddressFunctionBlock {

    protected MacAddressFunctionBlockImpl(@Autowired List<Implementation<MacAddressDto>> implementations,
                                          @Autowired FunctionBlockImplementationSupportRepository implementationSupportRepository,
                                          @Autowired AgentConfigurationRepository repo) {
        super(implementations, implementationSupportRepository, repo);
    }

    @Override
    public String getFunctionName() {
        // Returned exactly as written, hyphen included; code comparing on it must use this
        // literal.
        return "mac-address";
    }
}
