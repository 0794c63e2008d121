package com.jalverex.connector.core.jcsmp;

import com.jalverex.connector.core.transform.platform.customizer.ConnectorTransformPropertyAccessorProvider;
import com.jalverex.connector.core.transform.platform.customizer.ConstrainedReflectivePropertyAccessor;
import com.solacesystems.jcsmp.Destination;

import org.springframework.expression.PropertyAccessor;

/// Provider for property accessor for a JCSMP [Destination].
///
/// This allows a JCSMP [Destination]'s [Destination#getName()] property
/// to be retrieved in SpEL expressions by `#destination.name` and `#destination[name]`
/// paths.
final class JCSMPDestinationPropertyAccessorProvider implements ConnectorTransformPropertyAccessorProvider {
    /// {@inheritDoc}
    ///
    /// Instance of [ConstrainedReflectivePropertyAccessor] which provides
    /// read-only access to the [Destination#getName()] property of the
    /// [Destination] class.
    ///
    /// @return The accessor instance.
    @Override
    public PropertyAccessor getPropertyAccessor() {
        // Reflective access is limited to the Destination type and its String-returning getName
        // method, so expressions can read the name through this accessor and nothing more.
        return new ConstrainedReflectivePropertyAccessor(
                Destination.class,
                String.class,
                "getName"
        );
    }
}
