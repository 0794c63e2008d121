@NullMarked
package com.jalverex.connector.core.jcsmp;

import org.jspecify.annotations.NullMarked;
