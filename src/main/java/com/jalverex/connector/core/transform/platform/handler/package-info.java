@NullMarked
package com.jalverex.connector.core.transform.platform.handler;

import org.jspecify.annotations.NullMarked;
