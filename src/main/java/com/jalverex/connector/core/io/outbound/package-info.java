@NullMarked
package com.jalverex.connector.core.io.outbound;

import org.jspecify.annotations.NullMarked;
