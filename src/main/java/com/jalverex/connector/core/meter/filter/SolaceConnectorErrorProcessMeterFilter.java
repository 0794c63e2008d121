/*
 * Renames spring.integration.send meters for binding error channels into
 * solace.connector.error.process meters, tagged with the owning binding names and their workflow
 * names. It also denies such meters when every binding sharing the channel is an output. Each map
 * call first refreshes a shared concurrent cache from error channel name to the bindings using it,
 * adding bindings as they report ready, and recomputes the set of ignored channels whenever a new
 * entry appears. accept then reads that set, so map must have run for a channel before accept can
 * deny it.
 */
package com.jalverex.connector.core.meter.filter;

import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.registry.BindingCapabilitiesRegistry;
import com.jalverex.connector.core.service.BindingStateCachingProxy;
import com.jalverex.connector.core.topology.BindingNode;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.config.MeterFilter;
import io.micrometer.core.instrument.config.MeterFilterReply;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.Binder;
import org.springframework.cloud.stream.binder.BinderFactory;
import org.springframework.cloud.stream.binder.Binding;
import org.springframework.cloud.stream.config.BindingProperties;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.messaging.MessageChannel;
import org.springframework.util.StringUtils;

/**
 * {@link MeterFilter} for re-naming {@code spring.integration.send} meters which measure
 * rate of errors for bindings
 * to {@code solace.connector.error.process}. The name and workflow.name tags are replaced
 * on such meters.
 */
final class SolaceConnectorErrorProcessMeterFilter implements MeterFilter {

    private final MicroIntegrationTopology topology;
    /**
     * Binding name to non-blank workflow name, fixed at construction; bindings without a usable
     * name are absent, so lookups for them return null.
     */
    private final Map<String, String> workflowNameByBinding;
    private final BindingCapabilitiesRegistry bindingCapabilitiesRegistry;
    private final BindingStateCachingProxy bindingStateCachingProxy;
    private final BindingServiceProperties bindingServiceProperties;
    private final BinderFactory binderFactory;
    /**
     * Error channel name to a map of binding name to true for input and false for output. Both
     * levels are concurrent because map may run on several threads, and a binding's entry is added
     * once and never overwritten.
     */
    private final Map<String, Map<String, Boolean>> errorChannelToBindingNames = new ConcurrentHashMap<>();
    /**
     * Error channels whose cached bindings are all outputs; map leaves their send meters unchanged
     * and accept rejects them.
     */
    private final Set<String> removedErrorChannels = ConcurrentHashMap.newKeySet();

    static final String METER_NAME = "solace.connector.error.process";

    private static final String TAG_WORKFLOW_NAME = "workflow.name";

    private static final Logger LOGGER = LoggerFactory.getLogger(SolaceConnectorErrorProcessMeterFilter.class);

    SolaceConnectorErrorProcessMeterFilter(
            MicroIntegrationTopology topology,
            ConnectorProperties connectorProperties,
            BindingCapabilitiesRegistry bindingCapabilitiesRegistry,
            BindingStateCachingProxy bindingStateCachingProxy,
            BindingServiceProperties bindingServiceProperties,
            BinderFactory binderFactory
    ) {
        this.bindingCapabilitiesRegistry = bindingCapabilitiesRegistry;
        this.bindingStateCachingProxy = bindingStateCachingProxy;
        this.bindingServiceProperties = bindingServiceProperties;
        this.topology = topology;
        this.binderFactory = binderFactory;
        Map<String, String> workflowNamesMap = new HashMap<>(topology.bindings().size());
        for (BindingNode binding : topology.bindings()) {
            String workflowName = connectorProperties.getWorkflows().get(binding.workflowId()).getName();
            // Blank names are skipped so no empty workflow.name tag is ever attached.
            if (StringUtils.hasText(workflowName)) {
                workflowNamesMap.put(binding.name(), workflowName);
            }
        }
        this.workflowNameByBinding = Collections.unmodifiableMap(workflowNamesMap);
    }

    @Override
    public MeterFilterReply accept(Meter.Id id) {
        // A meter without a name tag yields false through the Optional and falls through to the
        // default reply.
        if (id.getName().equals("spring.integration.send") &&
                Optional
                        .ofNullable(id.getTag("name"))
                        .map(removedErrorChannels::contains)
                        .orElse(false)
        ) {
            //This meter should be removed from the registry when its id meets this criteria
            LOGGER.debug("Removed meter: {}", id);
            return MeterFilterReply.DENY;
        }
        return MeterFilter.super.accept(id);
    }

    @Override
    public Meter.Id map(Meter.Id id) {
        if (id.getName().equals("spring.integration.send")) {
            String nameTag = id.getTag("name");
            if (nameTag != null) {
                // Refreshed before the ignore check so that a binding which became ready since the
                // last meter can change whether this channel is ignored on this very call.
                updateErrorChannelNameCacheIfNecessary();
                if (removedErrorChannels.contains(nameTag)) {
                    //We don't map ignored error channels
                    // They will eventually be removed by the deny filter
                    // We want to be able to cleanup ignored errorChannelNames so they
                    // can be available for a binding that switches direction
                    return id;
                }

                if (errorChannelToBindingNames.containsKey(nameTag)) {
                    Set<String> bindingNames = errorChannelToBindingNames.get(nameTag).keySet();
                    // Sorting keeps the joined tag stable whatever the map's iteration order; for
                    // example, bindings b2 and b1 sharing one error channel give the name tag
                    // b1|b2.
                    String newNameTag = bindingNames.stream()
                            .distinct()
                            .sorted()
                            .collect(Collectors.joining("|"));

                    // When several bindings resolve to the same error channel, their error counts
                    // cannot be told apart; this warning is logged on every mapping of such a
                    // meter.
                    if (bindingNames.size() > 1) {
                        LOGGER.warn("Detected error channel collision between bindings {} - " +
                                "Error metrics will be combined under name '{}'", newNameTag, newNameTag);
                    }

                    Meter.Id newId = id
                            .withName(METER_NAME)
                            //Override the name tag just in case it changed
                            .withTag(Tag.of("name", newNameTag));

                    // Looks up workflow names per binding, drops blanks and unknown bindings, and
                    // collapses duplicates; b1 and b2 both in workflow wf give just wf.
                    String newWorkflowNameTag = bindingNames.stream()
                            .map(workflowNameByBinding::get)
                            .filter(StringUtils::hasText)
                            .distinct()
                            .sorted()
                            .collect(Collectors.joining("|"));

                    // If none of the bindings has a workflow name, the meter keeps whatever
                    // workflow.name tag it already had.
                    if (StringUtils.hasText(newWorkflowNameTag)) {
                        newId = newId.withTag(Tag.of(TAG_WORKFLOW_NAME, newWorkflowNameTag));
                    }

                    LOGGER.debug("Mapped meter: {} -> {}", id, newId);
                    return newId;
                }
            }
        }

        return MeterFilter.super.map(id);
    }

    /**
     * A pair that is already cached is never added again, so only newly ready bindings set the
     * updated flag and trigger revalidation of the ignored set.
     */
    private void updateErrorChannelNameCacheIfNecessary() {
        // An AtomicBoolean rather than a plain boolean because the lambda below cannot assign to a
        // local variable.
        AtomicBoolean updated = new AtomicBoolean(false);

        //We cache the errorChannel names as soon as their bindings are ready; the cache
        // is checked again on every call since bindings may become ready later.
        topology.bindings().forEach((BindingNode node) -> {
            String bindingName = node.name();
            List<Binding<?>> resolvedBindings = bindingStateCachingProxy.queryState(bindingName);
            // A binding that is not ready has no binder to resolve its error channel from, so it
            // is retried on the next map call; the warning repeats until then.
            if (resolvedBindings.isEmpty()) {
                LOGGER.warn("Skipping error channel name caching for binding {} as its not ready yet", bindingName);
                return;
            }

            // Destination and group come from the configured binding properties, not from the
            // resolved binding object.
            BindingProperties bindingProperties = bindingServiceProperties.getBindings().get(bindingName);

            // Direction and binder name are taken from the first resolved binding only.
            Binding<?> binding = resolvedBindings.get(0);

            boolean isInput = resolvedBindings.get(0).isInput();
            String binderName = binding.getBinderName();

            @SuppressWarnings("unchecked") Binder<?, ?, ?> binder =
                    binderFactory.getBinder(binderName, MessageChannel.class);

            // Consumer error channel names also depend on the consumer group, while producer names
            // depend only on the destination. A null result leaves the binding uncached, so it is
            // tried again on the next call.
            String errorChannelName = isInput ?
                    bindingCapabilitiesRegistry
                            .getConsumerCapabilities(bindingName)
                            .getErrorsBaseName(bindingProperties.getDestination(), bindingProperties.getGroup(), binder)
                            :
                    bindingCapabilitiesRegistry
                            .getProducerCapabilities(bindingName)
                            .getErrorsBaseName(bindingProperties.getDestination(), binder);

            // putIfAbsent returns null only for a binding not yet recorded under this channel, so
            // repeated calls never flag an update twice.
            if (errorChannelName != null &&
                    errorChannelToBindingNames.computeIfAbsent(errorChannelName, e -> new ConcurrentHashMap<>())
                            .putIfAbsent(bindingName, isInput) == null
            ) {
                LOGGER.debug("Cached error channel name for {} binding {} : {}", (isInput ? "input" : "output"), bindingName, errorChannelName);
                updated.set(true);
            }
        });

        // If there was an update --> validate the cache
        if (updated.get()) {
            LOGGER.debug("Error channel name cache was updated, validating ignored error channels cache...");
            // A channel is ignored when none of its bindings is an input; a single input binding
            // among several outputs keeps the channel mapped.
            Map<String, Map<String, Boolean>> toRemoveErrorChannels = errorChannelToBindingNames.entrySet()
                    .stream()
                    .filter(e -> e.getValue().values().stream().noneMatch(isInput -> isInput))
                    .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue));

            // add returns false for channels that are already ignored, so each channel is logged
            // only when it first becomes ignored.
            toRemoveErrorChannels.forEach((errorChannelName, bindings) -> {
                if (removedErrorChannels.add(errorChannelName)) {
                    LOGGER.debug("Error channel {} will be ignored since all bindings are outputs: [{}]",
                            errorChannelName, String.join(", ", bindings.keySet()));
                }
            });

            // for all removed error channels, if it is no longer to be ignored
            // remove from removedErrorChannels set
            if (removedErrorChannels.removeIf(c -> !toRemoveErrorChannels.containsKey(c))) {
                // Reached when a previously ignored channel has gained an input binding and has
                // therefore left the ignored set.
                LOGGER.debug("Some error channels that were once ignored are now marked as not ignored");
            }
        }
    }
}
