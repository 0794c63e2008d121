@NullMarked
package com.jalverex.connector.core.properties;

import org.jspecify.annotations.NullMarked;
