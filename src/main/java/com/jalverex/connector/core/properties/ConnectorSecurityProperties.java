package com.jalverex.connector.core.properties;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("solace.connector.security")
public final class ConnectorSecurityProperties {
    /**
     * When {@code true} (default), actuator endpoints need a configured user: any user for GET,
     * a user with role {@code admin} for POST.
     */
    private boolean enabled = true;
    /**
     * Unsupported: CSRF protection stays disabled, and {@code true} only logs a warning.
     */
    private boolean csrfEnabled = false;
    /**
     * Users allowed on the actuator endpoints.
     */
    private List<User> users = new ArrayList<>();

    /**
     * {@link #setEnabled(boolean) See attribute field}
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * {@link #isEnabled() See attribute field}
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * {@link #setCsrfEnabled(boolean) See attribute field}
     */
    public boolean isCsrfEnabled() {
        return csrfEnabled;
    }

    /**
     * {@link #isCsrfEnabled() See attribute field}
     */
    public void setCsrfEnabled(boolean csrfEnabled) {
        this.csrfEnabled = csrfEnabled;
    }

    /**
     * {@link #setUsers(List) See attribute field}
     */
    public List<User> getUsers() {
        return users;
    }

    /**
     * {@link #getUsers() See attribute field}
     */
    public void setUsers(List<User> users) {
        this.users = users;
    }

    public static final class User {
        /**
         * User name, unique among the users.
         */
        private @Nullable String name;
        /**
         * Password in plain text; it is encoded when the user is loaded.
         */
        private String password = "";
        /**
         * Roles, without a {@code ROLE_} prefix. Role {@code admin} allows POST requests.
         */
        private List<String> roles = new ArrayList<>();

        /**
         * {@link #setName(String) See attribute field}
         */
        public @Nullable String getName() {
            return name;
        }

        /**
         * {@link #getName() See attribute field}
         */
        public void setName(@Nullable String name) {
            this.name = name;
        }

        /**
         * {@link #setPassword(String) See attribute field}
         */
        public String getPassword() {
            return password;
        }

        /**
         * {@link #getPassword() See attribute field}
         */
        public void setPassword(String password) {
            this.password = password;
        }

        /**
         * {@link #setRoles(List) See attribute field}
         */
        public List<String> getRoles() {
            return roles;
        }

        /**
         * {@link #getRoles() See attribute field}
         */
        public void setRoles(List<String> roles) {
            this.roles = roles;
        }
    }
}
