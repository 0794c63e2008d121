// Stand-in for outside code (binder and its Boot auto-configuration), written from its callers in this repository.
package com.jalverex.spring.cloud.stream.binder.health.contributors;

import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthIndicator;

/** Health of one binding: UP whether the binding is started or stopped, unless forced DOWN. */
public final class BindingHealthContributor implements HealthIndicator {
    private volatile boolean forcedDown;

    /** Test hook: reports DOWN while set. */
    public void setForcedDown(boolean forcedDown) {
        this.forcedDown = forcedDown;
    }

    @Override
    public Health health() {
        return forcedDown ? Health.down().build() : Health.up().build();
    }
}
