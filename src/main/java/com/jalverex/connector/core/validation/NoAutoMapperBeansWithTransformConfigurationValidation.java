/*
 * Rejects function definitions that combine the 'transform' step with the older mapping
 * approaches. It first requires that mapHeaders and mapPayloads each appear in all pipelines or in
 * none, then for each pipeline containing transform it forbids both BinderAwareHeaderMapper /
 * BinderAwarePayloadMapper beans and the mapHeaders / mapPayloads steps. Because the all-or-none
 * rule runs first, one transform pipeline effectively rules out those steps in every pipeline.
 */
package com.jalverex.connector.core.validation;

import com.jalverex.connector.core.customizer.ConfigurationValidation;
import com.jalverex.connector.core.customizer.ConsumerBinding;
import com.jalverex.connector.core.customizer.ProducerBinding;
import com.jalverex.connector.core.function.MapHeadersFunctions;
import com.jalverex.connector.core.function.MapPayloadsFunctions;
import com.jalverex.connector.core.properties.WorkflowProperties;

import java.util.Arrays;
import java.util.List;

import org.springframework.cloud.function.context.FunctionProperties;

public class NoAutoMapperBeansWithTransformConfigurationValidation implements ConfigurationValidation {

	/**
	 * One list of function names per ';'-separated pipeline, each split on '|'.
	 */
	private final List<List<String>> functionDefinitions;
	/**
	 * Only whether any such beans exist matters, so the injected lists are reduced to flags at
	 * construction.
	 */
	private final boolean hasLegacyAutoHeaderMapper;
	private final boolean hasLegacyAutoPayloadMapper;

	public NoAutoMapperBeansWithTransformConfigurationValidation(
			FunctionProperties functionProperties,
			List<MapHeadersFunctions.BinderAwareHeaderMapper> legacyAutoHeaderMappers,
			List<MapPayloadsFunctions.BinderAwarePayloadMapper> legacyAutoPayloadMappers
	) {
		functionDefinitions = Arrays.stream(functionProperties.getDefinition().split(";"))
				.map(d -> List.of(d.split("\\|")))
				.toList();
		this.hasLegacyAutoHeaderMapper = !legacyAutoHeaderMappers.isEmpty();
		this.hasLegacyAutoPayloadMapper = !legacyAutoPayloadMappers.isEmpty();
	}

	@Override
	public void validateConfiguration(
			List<ConsumerBinding> consumerBindings,
			WorkflowProperties workflowProperties,
			List<ProducerBinding> producerBindings
	) throws IllegalArgumentException {
		validateNoneOrAllFunctionDefinitionsContain("mapHeaders");
		validateNoneOrAllFunctionDefinitionsContain("mapPayloads");

		for (List<String> functionDefinition : functionDefinitions) {
			if (functionDefinition.contains("transform")) {
				validateLegacyHeaderMappers(functionDefinition);
				validateLegacyPayloadMappers(functionDefinition);
			}
		}
	}

	private void validateNoneOrAllFunctionDefinitionsContain(String functionStep) {
		// Example: with pipelines [[mapHeaders, a], [b], [mapHeaders, c]], mapHeaders is counted
		// in 2 of 3, so this throws; a count of 0 or 3 passes.
		long numFncStepDeclarations = functionDefinitions.stream().filter(f -> f.contains(functionStep)).count();
		if (numFncStepDeclarations > 0 && functionDefinitions.size() != numFncStepDeclarations) {
			throw new IllegalArgumentException(
					String.format("Either all functions (%d) have to use %s (found %d) or none of them do",
							functionDefinitions.size(), functionStep, numFncStepDeclarations));
		}
	}

	private void validateLegacyHeaderMappers(List<String> functionDefinition) {
		// Bean presence is checked before the step name, so when both are present the message asks
		// to remove the beans first.
		if (hasLegacyAutoHeaderMapper) {
			throw new IllegalArgumentException(
					String.format("Auto-configured header mappers are not supported with 'transform' function. Please remove the %s beans",
							MapHeadersFunctions.BinderAwareHeaderMapper.class.getSimpleName()));
		}
		if (functionDefinition.contains("mapHeaders")) {
			throw new IllegalArgumentException(
					"Auto-configured header mappers are not supported with 'transform' function. Please remove the 'mapHeaders' function from function definition");

		}
	}

	private void validateLegacyPayloadMappers(List<String> functionDefinition) {
		if (hasLegacyAutoPayloadMapper) {
			throw new IllegalArgumentException(
					String.format("Auto-configured payload mappers are not supported with 'transform' function. Please remove the %s beans",
							MapPayloadsFunctions.BinderAwarePayloadMapper.class.getSimpleName()));
		}
		if (functionDefinition.contains("mapPayloads")) {
			throw new IllegalArgumentException(
					"Auto-configured payload mappers are not supported with 'transform' function. Please remove the 'mapPayloads' function from function definition");
		}
	}
}
