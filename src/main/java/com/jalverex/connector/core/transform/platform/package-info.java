@NullMarked
package com.jalverex.connector.core.transform.platform;

import org.jspecify.annotations.NullMarked;
