/*
 * Produces message functions that stamp each message with the workflow id of the hook they run as,
 * looked up in WorkflowHookRegistry by the handler's own bean name. The handler learns that name
 * only through the BeanNameAware callback, so it works when the returned function is registered as
 * a bean; afterPropertiesSet and apply both refuse to run without it.
 */
package com.jalverex.connector.core.service;

import com.jalverex.connector.core.message.DefaultMutableMessageHandler;

import java.util.function.Function;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.lang.Nullable;
import org.springframework.messaging.Message;
import org.springframework.util.Assert;

public class WorkflowIdInjectionHandlerFactory {

	private final WorkflowHookRegistry workflowHookRegistry;
	private final DefaultMutableMessageHandler defaultMutableMessageHandler;
	public WorkflowIdInjectionHandlerFactory(WorkflowHookRegistry workflowHookRegistry,
			DefaultMutableMessageHandler defaultMutableMessageHandler) {
		this.workflowHookRegistry = workflowHookRegistry;
		this.defaultMutableMessageHandler = defaultMutableMessageHandler;
	}


	/**
	 * Each call returns a new handler instance, so each bean built from it keeps its own name.
	 */
	public Function<Message<?>, Message<?>> createHandler() {
		return new WorkflowIdInjectionHandler(workflowHookRegistry, defaultMutableMessageHandler);
	}

	private static class WorkflowIdInjectionHandler implements Function<Message<?>, Message<?>>, BeanNameAware, InitializingBean {

		private final WorkflowHookRegistry workflowHookRegistry;
		private final DefaultMutableMessageHandler defaultMutableMessageHandler;
		@Nullable
		private String workflowHookName;

		private WorkflowIdInjectionHandler(WorkflowHookRegistry workflowHookRegistry,
				DefaultMutableMessageHandler defaultMutableMessageHandler) {
			this.workflowHookRegistry = workflowHookRegistry;
			this.defaultMutableMessageHandler = defaultMutableMessageHandler;
		}

		@Override
		public Message<?> apply(Message<?> message) {
			Assert.notNull(workflowHookName, "Bean name must be set");
			// The payload is returned unchanged; only the solace_connector_workflowId header is
			// set, through the mutable message handler.
			return defaultMutableMessageHandler.mutate(message, (payload, headerAccessor) -> {
				headerAccessor.setHeader("solace_connector_workflowId", workflowHookRegistry.getWorkflowId(workflowHookName));
				return payload;
			});
		}

		@Override
		public void setBeanName(String name) {
			// The raw bean name is reduced with BeanFactoryUtils.originalBeanName so it lines up
			// with the bean definition names the registry was keyed by.
			this.workflowHookName = BeanFactoryUtils.originalBeanName(name);
		}

		@Override
		public void afterPropertiesSet() {
			if (workflowHookName == null) {
				throw new IllegalStateException("Bean name must be set");
			}
		}
	}
}
