/*
 * Registers twenty message functions, setupWorkflow_0 through setupWorkflow_19, each tagged
 * @WorkflowHook and each obtained from its own createHandler call on the injected
 * WorkflowIdInjectionHandlerFactory. The class keeps no state, and the methods differ only in
 * name. Spring uses each method name as the bean name, so the index suffix is the only thing that
 * tells one hook from another.
 */
package com.jalverex.connector.core.function;

import com.jalverex.connector.core.service.WorkflowHookRegistry.WorkflowHook;
import com.jalverex.connector.core.service.WorkflowIdInjectionHandlerFactory;

import java.util.function.Function;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.messaging.Message;

/**
 * No conditions are declared here. All twenty beans are therefore created whenever this
 * auto-configuration applies, however many workflows are actually configured.
 */
@AutoConfiguration
public class WorkflowSetupFunctions {

    /*
     * Named beans can't be created dynamically and the number of configured workflows
     * is not known up front, so a fixed set of 20 possible hooks is declared.
     */

    @Bean
    @WorkflowHook
    public Function<Message<?>, Message<?>> setupWorkflow_0(WorkflowIdInjectionHandlerFactory workflowIdInjectionHandlerFactory) {
        // Returns exactly what the factory builds and adds no logic of its own, so any change to
        // hook behaviour belongs in the factory.
        return workflowIdInjectionHandlerFactory.createHandler();
    }

    @Bean
    @WorkflowHook
    public Function<Message<?>, Message<?>> setupWorkflow_1(WorkflowIdInjectionHandlerFactory workflowIdInjectionHandlerFactory) {
        // This is identical to setupWorkflow_0 apart from the bean name. Every copy needs both
        // @Bean and @WorkflowHook to count as a hook.
        return workflowIdInjectionHandlerFactory.createHandler();
    }

    @Bean
    @WorkflowHook
    public Function<Message<?>, Message<?>> setupWorkflow_2(WorkflowIdInjectionHandlerFactory workflowIdInjectionHandlerFactory) {
        return workflowIdInjectionHandlerFactory.createHandler();
    }

    @Bean
    @WorkflowHook
    public Function<Message<?>, Message<?>> setupWorkflow_3(WorkflowIdInjectionHandlerFactory workflowIdInjectionHandlerFactory) {
        return workflowIdInjectionHandlerFactory.createHandler();
    }

    @Bean
    @WorkflowHook
    public Function<Message<?>, Message<?>> setupWorkflow_4(WorkflowIdInjectionHandlerFactory workflowIdInjectionHandlerFactory) {
        return workflowIdInjectionHandlerFactory.createHandler();
    }

    @Bean
    @WorkflowHook
    public Function<Message<?>, Message<?>> setupWorkflow_5(WorkflowIdInjectionHandlerFactory workflowIdInjectionHandlerFactory) {
        // The suffix sets the bean name, so renaming a method renames the bean that anything
        // looking it up by name depends on.
        return workflowIdInjectionHandlerFactory.createHandler();
    }

    @Bean
    @WorkflowHook
    public Function<Message<?>, Message<?>> setupWorkflow_6(WorkflowIdInjectionHandlerFactory workflowIdInjectionHandlerFactory) {
        return workflowIdInjectionHandlerFactory.createHandler();
    }

    @Bean
    @WorkflowHook
    public Function<Message<?>, Message<?>> setupWorkflow_7(WorkflowIdInjectionHandlerFactory workflowIdInjectionHandlerFactory) {
        return workflowIdInjectionHandlerFactory.createHandler();
    }

    @Bean
    @WorkflowHook
    public Function<Message<?>, Message<?>> setupWorkflow_8(WorkflowIdInjectionHandlerFactory workflowIdInjectionHandlerFactory) {
        return workflowIdInjectionHandlerFactory.createHandler();
    }

    @Bean
    @WorkflowHook
    public Function<Message<?>, Message<?>> setupWorkflow_9(WorkflowIdInjectionHandlerFactory workflowIdInjectionHandlerFactory) {
        // The indices run without gaps from 0 to 19. Keeping that sequence avoids a missing or
        // duplicated bean name.
        return workflowIdInjectionHandlerFactory.createHandler();
    }

    @Bean
    @WorkflowHook
    public Function<Message<?>, Message<?>> setupWorkflow_10(WorkflowIdInjectionHandlerFactory workflowIdInjectionHandlerFactory) {
        return workflowIdInjectionHandlerFactory.createHandler();
    }

    @Bean
    @WorkflowHook
    public Function<Message<?>, Message<?>> setupWorkflow_11(WorkflowIdInjectionHandlerFactory workflowIdInjectionHandlerFactory) {
        return workflowIdInjectionHandlerFactory.createHandler();
    }

    @Bean
    @WorkflowHook
    public Function<Message<?>, Message<?>> setupWorkflow_12(WorkflowIdInjectionHandlerFactory workflowIdInjectionHandlerFactory) {
        return workflowIdInjectionHandlerFactory.createHandler();
    }

    @Bean
    @WorkflowHook
    public Function<Message<?>, Message<?>> setupWorkflow_13(WorkflowIdInjectionHandlerFactory workflowIdInjectionHandlerFactory) {
        return workflowIdInjectionHandlerFactory.createHandler();
    }

    @Bean
    @WorkflowHook
    public Function<Message<?>, Message<?>> setupWorkflow_14(WorkflowIdInjectionHandlerFactory workflowIdInjectionHandlerFactory) {
        // Each method receives the factory as a parameter instead of sharing a field, which keeps
        // the class free of state.
        return workflowIdInjectionHandlerFactory.createHandler();
    }

    @Bean
    @WorkflowHook
    public Function<Message<?>, Message<?>> setupWorkflow_15(WorkflowIdInjectionHandlerFactory workflowIdInjectionHandlerFactory) {
        return workflowIdInjectionHandlerFactory.createHandler();
    }

    @Bean
    @WorkflowHook
    public Function<Message<?>, Message<?>> setupWorkflow_16(WorkflowIdInjectionHandlerFactory workflowIdInjectionHandlerFactory) {
        return workflowIdInjectionHandlerFactory.createHandler();
    }

    @Bean
    @WorkflowHook
    public Function<Message<?>, Message<?>> setupWorkflow_17(WorkflowIdInjectionHandlerFactory workflowIdInjectionHandlerFactory) {
        return workflowIdInjectionHandlerFactory.createHandler();
    }

    @Bean
    @WorkflowHook
    public Function<Message<?>, Message<?>> setupWorkflow_18(WorkflowIdInjectionHandlerFactory workflowIdInjectionHandlerFactory) {
        return workflowIdInjectionHandlerFactory.createHandler();
    }

    @Bean
    @WorkflowHook
    public Function<Message<?>, Message<?>> setupWorkflow_19(WorkflowIdInjectionHandlerFactory workflowIdInjectionHandlerFactory) {
        // This is the last of the fixed set. Serving more workflows than there are hooks means
        // adding further methods with the same two annotations and the next index.
        return workflowIdInjectionHandlerFactory.createHandler();
    }
}
