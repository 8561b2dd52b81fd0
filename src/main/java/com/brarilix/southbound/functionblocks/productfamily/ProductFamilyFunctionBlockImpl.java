/*
 * Spring component that wires every product-family implementation, the implementation support
 * repository and the agent configuration repository into BaseFunctionBlock, which receives them
 * through its constructor.
 */
package com.brarilix.southbound.functionblocks.productfamily;

import com.brarilix.southbound.functionblocks.BaseFunctionBlock;
import com.brarilix.southbound.functionblocks.FunctionBlockImplementationSupportRepository;
import com.brarilix.southbound.functionblocks.Implementation;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProductFamilyFunctionBlockImpl extends BaseFunctionBlock<ProductFamilyDto> implements ProductFamilyFunctionBlock {

    protected ProductFamilyFunctionBlockImpl(@Autowired List<Implementation<ProductFamilyDto>> implementations,
                                             @Autowired FunctionBlockImplementationSupportRepository implementationSupportRepository,
                                             @Autowired AgentConfigurationRepository repo) {
        super(implementations, implementationSupportRepository, repo);
    }

    @Override
    public String getFunctionName() {
        // The function name this block reports through getFunctionName, returned as a fixed
        // string.
        return "product-family";
    }
}
