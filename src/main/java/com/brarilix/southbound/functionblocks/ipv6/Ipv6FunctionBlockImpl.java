/*
 * Registers the "ipv6" function block as a Spring bean. Spring injects every
 * Implementation<Ipv6ListDto> bean, along with the implementation-support and agent-configuration
 * repositories. The constructor passes them unchanged to BaseFunctionBlock, and this class adds
 * only its function name.
 */
package com.brarilix.southbound.functionblocks.ipv6;

import com.brarilix.southbound.functionblocks.BaseFunctionBlock;
import com.brarilix.southbound.functionblocks.FunctionBlockImplementationSupportRepository;
import com.brarilix.southbound.functionblocks.Implementation;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Ipv6FunctionBlockImpl extends BaseFunctionBlock<Ipv6ListDto> implements Ipv6FunctionBlock {

    /**
     * Spring calls this constructor even though it is protected; the list holds every bean typed
     * Implementation<Ipv6ListDto>, such as the SQL one.
     */
    protected Ipv6FunctionBlockImpl(@Autowired List<Implementation<Ipv6ListDto>> implementations,
                                    @Autowired FunctionBlockImplementationSupportRepository implementationSupportRepository,
                                    @Autowired AgentConfigurationRepository repo) {
        super(implementations, implementationSupportRepository, repo);
    }

    @Override
    public String getFunctionName() {
        return "ipv6";
    }
}
