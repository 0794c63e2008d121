@NullMarked
package com.jalverex.connector.core.workflow;

import org.jspecify.annotations.NullMarked;
