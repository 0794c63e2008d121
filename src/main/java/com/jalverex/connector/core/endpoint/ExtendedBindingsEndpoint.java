/*
 * Replaces Spring Cloud Stream's bindings actuator endpoint. A state change passes two guards
 * before the parent handles it: a binding that belongs to a disabled workflow is left as is, and
 * starting a binding is refused while leader election is STANDBY. Both refusals only log a
 * warning. The inherited read methods that return raw lists throw instead, and their replacements
 * turn the parent's result into a Jackson tree and pass it through the injected sanitizing
 * functions. One object mapper, built in the constructor, is shared by the sanitizer and both
 * reads.
 */
package com.jalverex.connector.core.endpoint;

import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.sanitization.JsonNodeSanitizer;
import com.jalverex.connector.core.service.LifecycleResolver;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.boot.actuate.endpoint.SanitizingFunction;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.boot.actuate.endpoint.annotation.Selector;
import org.springframework.boot.actuate.endpoint.annotation.WriteOperation;
import org.springframework.cloud.stream.binder.Binding;
import org.springframework.cloud.stream.binding.BindingsLifecycleController;
import org.springframework.cloud.stream.endpoint.BindingsEndpoint;
import org.springframework.util.ClassUtils;

import tools.jackson.databind.JacksonModule;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

final class ExtendedBindingsEndpoint extends BindingsEndpoint {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExtendedBindingsEndpoint.class);

    private final ConnectorProperties connectorProperties;
    private final LifecycleResolver lifecycleResolver;
    private final JsonNodeSanitizer jsonNodeSanitizer;
    private final ObjectMapper objectMapper;

    ExtendedBindingsEndpoint(
            ConnectorProperties connectorProperties,
            BindingsLifecycleController bindingsLifecycleController,
            LifecycleResolver lifecycleResolver,
            Iterable<SanitizingFunction> sanitizingFunctions) {
        super(bindingsLifecycleController);
        this.connectorProperties = connectorProperties;
        this.lifecycleResolver = lifecycleResolver;
        // The mapper must exist before the sanitizer is built, because the sanitizer receives it.
        objectMapper = createObjectMapper();
        jsonNodeSanitizer = new JsonNodeSanitizer(objectMapper, sanitizingFunctions);
    }

    @SuppressWarnings("unchecked")
    private ObjectMapper createObjectMapper() {

        // Build the object mapper, registering the java.time module only when it is on the classpath
        JsonMapper.Builder builder = JsonMapper.builder();
        try {
            // The module is loaded by name, so the jsr310 artifact stays optional at compile time.
            // The cast is unchecked because forName returns a raw Class.
            final Class<? extends JacksonModule> javaTimeModuleClass = (Class<? extends JacksonModule>)ClassUtils.forName(
                    "tools.jackson.datatype.jsr310.JavaTimeModule", ClassUtils.getDefaultClassLoader());
            // Uses the module's no-argument constructor.
            final JacksonModule javaTimeModule = BeanUtils.instantiateClass(javaTimeModuleClass);
            builder.addModule(javaTimeModule);
        } catch (ClassNotFoundException ex) {
            LOGGER.trace("ignored exception, jackson-datatype-jsr310 not available", ex);
            // jackson datatype extension not available (java.time)
        }
        return builder.build();
    }

    @WriteOperation
    @Override
    public void changeState(@Selector String name, BindingsLifecycleController.State state) {
        // The binding name is matched against both the input and output lists of each configured
        // workflow. If several workflows list it, only the first in the map's iteration order is
        // checked. If none does, the guard is skipped.
        final Optional<Map.Entry<String, WorkflowProperties>> workflowEntry = connectorProperties.getWorkflows().entrySet().stream()
                .filter(entry -> entry.getValue().getInputBindings().contains(name) || entry.getValue().getOutputBindings().contains(name))
                .findFirst();
        if (workflowEntry.isPresent() && !workflowEntry.get().getValue().isEnabled()) {
            LOGGER.warn("Can't change state for binding {} as its parent workflow {} is disabled",
                    name, workflowEntry.get().getKey());
            return;
        }


        // Only STARTED is blocked in standby. Stopping or pausing a binding still goes through.
        if (state == BindingsLifecycleController.State.STARTED &&
                (lifecycleResolver.getLeaderElectionState() == LifecycleResolver.LeaderElectionState.STANDBY)) {
            LOGGER.warn("Can't start binding {} as leader election state is {}", name, lifecycleResolver.getLeaderElectionState());
            return;
        }
        super.changeState(name, state);
    }

    @Override
    public List<Map<String, Object>> queryStates() {
        // Direct callers get UnsupportedOperationException. The sanitized read below calls the
        // parent's version itself.
        throw new UnsupportedOperationException();
    }

    @ReadOperation
    public JsonNode querySanitizedStates() {
        // The parent's list of binding states is converted to a tree. The sanitizer is relied on
        // to change that same node, because its result is not reassigned.
        final JsonNode jsonNode = objectMapper.valueToTree(super.queryStates());
        jsonNodeSanitizer.sanitize(jsonNode);
        return jsonNode;
    }

    @Override
    public List<Binding<?>> queryState(String name) {
        throw new UnsupportedOperationException();
    }

    @ReadOperation
    public JsonNode querySanitizedState(@Selector String name) {
        // This works like the list variant, but only for the bindings with the selected name.
        final JsonNode jsonNode = objectMapper.valueToTree(super.queryState(name));
        jsonNodeSanitizer.sanitize(jsonNode);
        return jsonNode;
    }
}
