@NullMarked
package com.jalverex.connector.core.endpoint;

import org.jspecify.annotations.NullMarked;
