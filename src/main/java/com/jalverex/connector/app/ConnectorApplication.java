package com.jalverex.connector.app;

import com.jalverex.connector.core.validation.StartupUtil;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts a connector with the workflows of its {@code application.yml}.
 */
@SpringBootApplication
public class ConnectorApplication {

    public static void main(String[] args) {
        StartupUtil.setBanner(ConnectorApplication.class);
        SpringApplication.run(ConnectorApplication.class, args);
    }

}
