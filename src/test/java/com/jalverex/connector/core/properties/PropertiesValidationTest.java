package com.jalverex.connector.core.properties;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import jakarta.validation.Validation;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.context.properties.bind.BindException;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.bind.validation.BindValidationException;
import org.springframework.boot.context.properties.bind.validation.ValidationBindHandler;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;
import org.springframework.validation.beanvalidation.SpringValidatorAdapter;

class PropertiesValidationTest {
    private static final String PREFIX = "solace.connector.default.workflow.";

    @Test
    void retryWithInitialBackOffAboveMaxIsRefused() {
        assertThat(bind("retry", WorkflowRetryProperties.class, Map.of("retry.enabled", "true")).isEnabled()).isTrue();
        assertThatThrownBy(() -> bind("retry", WorkflowRetryProperties.class,
                Map.of("retry.enabled", "true", "retry.back-off-initial-interval", "20000", "retry.back-off-max-interval", "10000")))
                .isInstanceOf(BindException.class)
                .rootCause().isInstanceOf(BindValidationException.class)
                .hasMessageContaining("backOffMaxInterval must be greater than backOffInitialInterval");
    }

    @Test
    void backPressureThresholdOfZeroIsRefused() {
        assertThatThrownBy(() -> bind("acknowledgment", AcknowledgmentProperties.class,
                Map.of("acknowledgment.back-pressure-threshold", "0")))
                .rootCause().isInstanceOf(BindValidationException.class)
                .hasMessageContaining("must be greater than or equal to -1, but not zero");
    }

    private static <T> T bind(String name, Class<T> type, Map<String, String> properties) {
        var source = new MapConfigurationPropertySource();
        properties.forEach((key, value) -> source.put(PREFIX + key, value));
        var validator = new SpringValidatorAdapter(Validation.buildDefaultValidatorFactory().getValidator());
        return new Binder(source).bindOrCreate(PREFIX + name, Bindable.of(type), new ValidationBindHandler(validator));
    }
}
