// Stand-in for outside code (binder and its Boot auto-configuration), written from its callers in this repository.
package com.jalverex.spring.cloud.stream.binder.properties;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.stream.binder.AbstractExtendedBindingProperties;
import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;

/** Binder-specific settings per binding, with defaults under {@code spring.cloud.stream.solace.default}. */
@ConfigurationProperties("spring.cloud.stream.solace")
public class StandInExtendedBindingProperties
        extends AbstractExtendedBindingProperties<SolaceConsumerProperties, SolaceProducerProperties, StandInBindingProperties> {
    @Override
    public String getDefaultsPrefix() {
        return "spring.cloud.stream.solace.default";
    }

    @Override
    public Map<String, StandInBindingProperties> getBindings() {
        return doGetBindings();
    }

    @Override
    public Class<? extends BinderSpecificPropertiesProvider> getExtendedPropertiesEntryClass() {
        return StandInBindingProperties.class;
    }
}
