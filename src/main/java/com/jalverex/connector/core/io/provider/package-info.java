@NullMarked
package com.jalverex.connector.core.io.provider;

import org.jspecify.annotations.NullMarked;
