@NullMarked
package com.jalverex.connector.core.transform.platform.properties;

import org.jspecify.annotations.NullMarked;
