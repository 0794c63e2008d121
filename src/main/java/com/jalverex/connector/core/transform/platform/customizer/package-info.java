@NullMarked
package com.jalverex.connector.core.transform.platform.customizer;

import org.jspecify.annotations.NullMarked;
